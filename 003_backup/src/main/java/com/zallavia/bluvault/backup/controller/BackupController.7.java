package com.zallavia.bluvault.backup.controller;

import com.zallavia.bluvault.backup.delegate.BackupDelegate;
import com.zallavia.bluvault.backup.exception.ResourceFunnelException;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.paracloud.element.BackupBatchElement;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.paracloud.element.BackupValidationElement;
import com.zallavia.paracloud.element.ChunkFileInfoElement;
import com.zallavia.paracloud.element.response.BackupListResponseElement;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupLog;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class BackupController extends com.zallavia.bluvault.udc.controller.BaseController {
	private static Logger logger = LogManager.getLogger(BackupController.class);

	@Autowired
	private BackupDelegate backupDelegate;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	@Autowired
	private AuthorizationService authorizationService1;

	@Autowired
	private BackupService backupService;
	
	@Autowired
	private DeviceManagementService deviceManagementService;
	

	@RequestMapping(value = "/cloud/{cloudName}/crawl/backup/validate", method = RequestMethod.POST)
	public ModelAndView validateBackupDedup(@PathVariable("cloudName") String cloudName,
			@RequestBody BackupValidationElement backupListElement, HttpServletRequest request, HttpServletResponse response) {
		/**
		 * Counts the requests currently inside crawl; every exit path decrements the count again
		 */
		logger.debug("CrawlController /crawl/backup/validate  .... "+getCurrentCrawlLimit()); 
		this.incrementCrawlLimit();
		
		// Take the token and userName from the servlet request
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}

		boolean completeBackUpcheckForFirstTimeCrawl = Boolean.parseBoolean(request.getHeader("complete-backup"));

		ModelAndView modelAndView = null;
		// Call the License service with the comapny name
		
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);

		// Check if the license is valid
		if (!checkLicense(cl, response)){
			this.decrementCrawlLimit();
			logger.debug("DECREMENTING Crawl limit after checkLicense .........."+getCurrentCrawlLimit());
			return null;
		}

		cloudName = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();

		// validate the device if the license is valid
		logger.debug(" Before  validateDeviceForBackup  ........... ");
															
		DeviceStatusTo code = deviceAndUserSecurityService.validateDeviceForBackup(cloudId, cloudName, token,
				cl.getCloud());
		logger.debug(" after  validateDeviceForBackup  ........... ");

		if (!checkLicense(code.getStatus(), response)){
			this.decrementCrawlLimit();
			logger.debug("DECREMENTING Crawl limit after validateDeviceForBackup .........."+getCurrentCrawlLimit());
			return null;
		}
		User user = new User();

		// if the device is valid perform user Authorization
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
			this.decrementCrawlLimit();
			logger.debug(" NOT VALID CLOUD LICENSE  inside /files/chunk/all ");
			return null;
		}

		Device device = code.getDevice();

		if (!checkIfUserIsValid(user, 0, response)){
			this.decrementCrawlLimit();
			logger.debug("DECREMENTING Crawl limit after checkIfUserIsValid .........."+getCurrentCrawlLimit());
			return null;
		}
		try {
			DeviceBackupOverView deviceBackupOverView = deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId,device.getDeviceUUID());
			if(deviceBackupOverView == null || StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp())) {
				logger.debug("###INITIATE new device backup..........returning empty for device ....."+device.getDeviceUUID());
				BackupListResponseElement serverResponse = new BackupListResponseElement();
				response.setStatus(200);
				modelAndView = new ModelAndView();
				modelAndView.setViewName("gzipview");
				modelAndView.addObject(serverResponse);
				this.decrementCrawlLimit();
				logger.debug("###ENDOFINITIATE new device backup..........returning empty");
				return modelAndView;
			} else {
				logger.debug(" Before  validateBackUpFiles  ........... "); 													
				BackupListResponseElement serverResponse = backupDelegate.validateBackUpFilesNew(cloudId,
						cloudName, device.getDeviceUUID(), backupListElement, completeBackUpcheckForFirstTimeCrawl,device);
				logger.debug(" After  validateBackUpFiles  ........... "); 
				response.setStatus(200);
				modelAndView = new ModelAndView();
				modelAndView.setViewName("gzipview");
				modelAndView.addObject(serverResponse);
			}

		} catch (ResourceFunnelException e) {
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
			logger.trace( " Error changes during validate ............ " + e);
			logger.error(" Error changes during validate ............ " + e.getMessage());

		}catch(Exception e) {
			response.setHeader("errorMessage", e.toString());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			logger.trace(" Error changes during validate ............ " + e);
			logger.error(" Error changes during validate ............ " + e.getMessage());
		}
		this.decrementCrawlLimit();
		logger.debug("End of /crawl/backup/validate >>>>>>>>>>>>>>>>:"+getCurrentCrawlLimit());
		return modelAndView;

	}
	
	private List<BackupElement> getBackupElementsForAgent(String cloudName, HttpServletRequest request,
			HttpServletResponse response, String devicePath, boolean restoreDeletedFile) {
		if (!StringUtils.isEmpty(request.getHeader("deviceId"))) {
			logger.debug("deviceId" + request.getHeader("deviceId"));

			ObjectId deviceId = new ObjectId(request.getHeader("deviceId"));

			logger.debug("Befor checkLicense  ... " + cloudName);
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			logger.debug("after checkLicense 1 ... ");
			if (!checkLicense(cl, response)){
				logger.debug("checkLicense failed ... ");
				return null;
			}
			logger.debug("after checkLicense 2  ... ");
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");

			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}

			String serverModifiedTime = "";
			if (!StringUtils.isEmpty(request.getHeader("pointIntimeRestoreTimeStamp"))) {
				serverModifiedTime = request.getHeader("pointIntimeRestoreTimeStamp");
			}

			boolean isExternalStorage = false;
			if (cl.getCloud().getExternalStorageAllowed() == 1)
				isExternalStorage = true;

			logger.debug("before authorizationTokens  ... ");
			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
					token);
			if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response)){
				logger.debug("checkIfUserIsValid failed ... ");
				return null;
			}
			logger.debug("after validation  ... ");

			Device device = deviceManagementService.getDeviceByObjectId(cloudId, cloudName, deviceId);

			return backupService.getChildrenForAgent(cloudId, cloudName, devicePath, device, isExternalStorage,
					serverModifiedTime, restoreDeletedFile);
		} else {
			logger.debug(" DEVICEID empty ........");
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			return null;
		}
	}

	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/testmp", method = RequestMethod.POST)
	public void testMultipart(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		logger.debug(" test mp1 ...");
		
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		
		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");

		String userName = request.getHeader("userName");
		
		String azrToken = request.getHeader("azuretToken");
		
		if(!getAuthToken(cloudName,cloudId,token,response,userName,azrToken)) {
			return;
		}
		
		logger.debug(" ................ " + request.getParameter("token"));

		MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;

		logger.debug(" %%%%%%%%%%%%%%%%%%% " + multipartHttpServletRequest);

		InputStream inputStream = null;

		for (Map.Entry<String, MultipartFile> entry : multipartHttpServletRequest.getFileMap().entrySet()) {
			logger.debug(" !!!!!............. " + entry.getKey());

			MultipartFile multipartFile = entry.getValue();

			File tempUploadFile = new File(entry.getKey());

			try (FileOutputStream outStream = new FileOutputStream(tempUploadFile)) {
				inputStream = multipartFile.getInputStream();

				byte[] buffer = new byte[1024 * 4];
				int bytesRead;
				MessageDigest digest = MessageDigest.getInstance("MD5");

				tempUploadFile.createNewFile();
				bytesRead = -1;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, bytesRead);
					digest.update(buffer, 0, bytesRead);
				}
			} catch (Exception e) {
				logger.trace("Exception  :" + e);
				logger.error("Exception  :" + e.getMessage());
			} finally {
				IOUtils.closeQuietly(inputStream);
			}

		}
	}

	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/restore", method = RequestMethod.GET)
	public void restoreFiles(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		
		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");

		String userName = request.getHeader("userName");
		
		String azrToken = request.getHeader("azuretToken");
		
		if(!getAuthToken(cloudName,cloudId,token,response,userName,azrToken)) {
			return;
		}
		
		BackupBatchElement backupBatchElement = new BackupBatchElement();
		backupBatchElement.setBatchId("122");

		List<File> files = new ArrayList<File>();
		files.add(new File("/home/demo-user/123.sh"));

		try {
			ServletOutputStream out = response.getOutputStream();

			for (File file : files) {
				if (!file.exists())
					continue;

				BufferedInputStream fileInput = new BufferedInputStream(new FileInputStream(file));

				out.println();
				logger.debug("Sending file " + file.getName());

				int data;
				while ((data = fileInput.read()) != -1) {
					out.write(data);
				}

				fileInput.close();
				out.flush();
				logger.debug("Finished file " + file.getName());
			}
			out.flush();
			out.close();
		} catch (Exception e) {
			logger.trace("Exception   " + e);
		}
	}

	@RequestMapping(value = "cloud/{cloudName}/files/chunk/", method = RequestMethod.GET)
	public ModelAndView getBackUpFileChunkElement(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		logger.debug("calling get files/chunk/ ...");

		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		try {
			String deviceUUID = request.getHeader("deviceUUID");
			if (StringUtils.isBlank(fileName) || StringUtils.isBlank(devicePath)) {
				response.setStatus(HttpStatus.BAD_REQUEST.value());
				return null;
			}

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");

			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return null;
			}
			// get the current user
			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
					token);
			User user = authorizationTokens.getUser();

			if (!checkIfUserIsValid(user, 0, response))
				return null;

			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);

			if (device == null || !device.getUserName().equalsIgnoreCase(user.getUserName())) {
				response.setStatus(HttpStatus.UNAUTHORIZED.value());
				return null;
			}
			boolean isAndroid = device.getOsType().equals("Android");
			devicePath = PathConversionHelper.getServerCompatiblePath(devicePath, isAndroid);

			BackupElement backupElement = backupService.getBackUpImageInfo(cloudId, cloudName, fileName, devicePath,
					device);
			if (backupElement == null) {
				response.setHeader("backupId", "");
				response.setStatus(HttpStatus.NOT_FOUND.value());
				return null;
			}

			logger.debug("Inside get backup element  is not null&&&&&&" + backupElement.getBackupId());
			BackupFile backupFile = backupService.getBackupFile(cloudId, cloudName, user.getUserName(),
					backupElement.getId());

			if (backupFile != null) {
				logger.debug("Inside get backup file is not null&&&&&&");

				response.setStatus(HttpStatus.OK.value());
				// copy the chunk details into the response elements
				List<ChunkFileInfoElement> chunkFiles = new ArrayList<ChunkFileInfoElement>();
				for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
					ChunkFileInfoElement chunkFileInfo = new ChunkFileInfoElement();
					BeanUtils.copyProperties(chunkFile, chunkFileInfo);
					chunkFiles.add(chunkFileInfo);
				}
				backupElement.setChunkFiles(chunkFiles);
			}

			response.setHeader("backupId", backupElement.getId());
			modelAndView.addObject(backupElement);

		} catch (Exception e) {
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			logger.trace(" Error trying to get the file information ... " + e);
			logger.error(" Error trying to get the file information ..... " + e.getMessage());
		}
		return modelAndView;
	}
	
	public static String createXmlForBackupStatElement(BackupBatchElement backupBatchElement) throws IOException {
		String outputXml = null;
		try (StringWriter stringwriter = new StringWriter()){ 		
			JAXBContext context = JAXBContext.newInstance(BackupBatchElement.class);
			Marshaller marshaller = context.createMarshaller();
			marshaller.marshal(backupBatchElement, stringwriter);
		
			outputXml = stringwriter.toString();
		} catch(JAXBException e) {
			logger.trace( "Exception",e);
		}
		return outputXml;
	}

	@RequestMapping(value = "cloud/{cloudName}/get/chunks/", method = RequestMethod.GET)
	public ModelAndView getchunks(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");

		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");

			String userName = request.getHeader("userName");
			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return null;
			}

			String backupId = request.getHeader("backupId");

			List<ChunkFile> chunkElements = backupService.getChunkFileNamesForId(cloudId, cloudName, userName, backupId);

			modelAndView.addObject(chunkElements);
			response.setStatus(HttpStatus.OK.value());

		} catch (Exception e) {
			ErrorElement err = createErrorElement(null,e.getMessage());
			modelAndView.addObject(err);
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}

		return modelAndView;
	}

	@RequestMapping(value = "cloud/{cloudName}/serverbackup/files/child", method = RequestMethod.GET)
	public ModelAndView getFileNamesOfFolderForServerBackup(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");

		logger.debug("calling serverbackup/files/child");
		
		// Take the device path from the servlet request
		String devicePath = request.getHeader("filePath");
		// Fixed device id passed to the container lookup
		ObjectId deviceId = new ObjectId("54cbd580e4b03356fb13a6e4");

		String containerName = request.getHeader("containerName");
		logger.debug("calling serverbackup/files/child > containerName " + containerName);
		
		try {
			List<BackupElement> backupElements;

			if (!StringUtils.isEmpty(containerName))
				backupElements = this.getBackupContainerElements(cloudName, request, response, devicePath, deviceId,
						containerName);
			else
				backupElements = this.getBackupElements(cloudName, request, response, devicePath);

			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);

			modelAndView.addObject(backupListElement);

			response.setStatus(HttpStatus.OK.value());
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			return null;
		}

		return modelAndView;
	}

	private List<BackupElement> getBackupContainerElements(String cloudName, HttpServletRequest request,
			HttpServletResponse response, String devicePath, ObjectId deviceIdArg, String containerName) {
		if (!StringUtils.isEmpty(request.getHeader("deviceId"))) {
			logger.debug("deviceId" + request.getHeader("deviceId"));

			ObjectId deviceId = new ObjectId(request.getHeader("deviceId"));

			logger.debug("Befor checkLicense  ... " + cloudName);
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			logger.debug("after checkLicense 1 ... ");
			if (!checkLicense(cl, response)){
				logger.debug("checkLicense failed ... ");
				return null;
			}
			logger.debug("after checkLicense 2  ... ");
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");

			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}

			if (!performAuthorization(cloudId, cloudName, token, response, userName)){
				logger.debug("performAuthorization failed ... ");
				return null;
			}

			logger.debug("before authorizationTokens  ... ");
			AuthorizationTokens authorizationTokens = authorizationService1.getTokenDetailsForToken(cloudId, cloudName,
					token);
			if (!checkIfUserIsValid(authorizationTokens.getUser(), 0, response)){
				logger.debug("checkIfUserIsValid failed ... ");
				return null;
			}

			logger.debug("after validation  ... ");
			return backupService.getChildrenForContainer(cloudId, cloudName, deviceId, containerName);
		} else {
			logger.debug(" DEVICEID empty ........");
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			return null;
		}
	}

	@RequestMapping(value = "/update/restartid", method = RequestMethod.POST)
	public void updateRestartID(HttpServletRequest request, HttpServletResponse httpResponse) {
		updateRestartId(request, httpResponse);
	}

	@RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/update/restartid", method = RequestMethod.POST)
	public void updateRestartIDNew(HttpServletRequest request, @PathVariable("cloudName") String cloudName, HttpServletResponse httpResponse) {
		
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);		
		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");

		String userName = request.getHeader("userName");
		
		String azrToken = request.getHeader("azuretToken");
		
		if(!getAuthToken(cloudName,cloudId,token,httpResponse,userName,azrToken)) {
			return;
		}
		
		updateRestartId(request, httpResponse);
	}
	
	
	private void updateRestartId(HttpServletRequest request, HttpServletResponse httpResponse) {
		String restartId = request.getHeader("restartId");
		String batchId = request.getHeader("backupBatchId");
		String cloudName = request.getHeader("cloudName");
		String deviceUUID = request.getHeader("deviceUUID");
		BackupLog backupLog = new BackupLog();
		backupLog.setId(new ObjectId(batchId));
		backupLog.setRestartId(Integer.valueOf(restartId));
		backupLog.setDeviceUUID(deviceUUID);
		logger.debug(" Before updating backupLog...........");

		backupService.updateBackupLog(1, cloudName, backupLog);
		logger.debug(" After updating backupLog...........");
		
		httpResponse.setStatus(HttpStatus.OK.value());
	}

}
