package com.zallavia.bluvault.backup.controller;
import com.zallavia.bluvault.backup.mem.MemoryStore;
import com.zallavia.bluvault.backup.service.BackupBatchAHService;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupBatchElement;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.BackupHistoryFileElement;
import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.paracloud.element.BluKryptBackupFileElement;
import com.zallavia.paracloud.element.ChunkFileInfoElement;
import com.zallavia.paracloud.element.PGInfoElement;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.User;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class BackupController extends com.zallavia.bluvault.udc.controller.BaseController {

	private static Logger logger = LogManager.getLogger(BackupController.class);

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private BackupService backupService;

	@Autowired
	private BackupBatchAHService backupBatchAHService;

	@Autowired
	CloudConfigRegistry registry;

	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/update/currentBkp/file/", method = RequestMethod.POST)
	public void updateCurrentBackupFile(@PathVariable("cloudName") String cName, HttpServletRequest request,
			HttpServletResponse response) {
		String cloudName = cName;
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");

		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return;
		}

		if (!checkLicense(cl, response)) {
			logger.debug("Invalid cloud name ....");
			return;
		}

		try {
			String deviceUUID = request.getHeader("deviceUUID");
			String currentFile = request.getHeader("currentFile");
			String key = cloudName + "_" + deviceUUID;

			MemoryStore.delete(key);
			if (!StringUtils.isEmpty(currentFile)) {
				logger.debug("Current file *******  ...." + currentFile);
				MemoryStore.add(key, currentFile);
			}

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/load/currentBkp/file/", method = RequestMethod.GET)
	public void getCurrentBackupFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		response.setStatus(HttpServletResponse.SC_GONE);
	}

	@RequestMapping(value = "/cloud/{cloudName}/save/files/ah/", method = RequestMethod.POST)
	public void saveBackupBatch(@RequestBody BackupBatchElement backupBatchElement,
			@PathVariable("cloudName") String cName, HttpServletRequest request, HttpServletResponse response) {

		String cloudName = cName;
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);

		if (!checkLicense(cl, response)) {
			logger.debug("Invalid cloud name ....");
			return;
		}

		try {
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			int cloudId = cl.getCloud().getCloudId();

			if (!performAuthorization(cloudId, cloudName, token, response, userName)) {
				return;
			}

			backupBatchAHService.saveBackupActivityHistory(cloudId, cloudName, userName, backupBatchElement);

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "/cloud/{cloudName}/bsportal/load/backup/ah/", method = RequestMethod.GET)
	public ModelAndView loadBackupBatch(@PathVariable("cloudName") String cName, HttpServletRequest request,
			HttpServletResponse response) {

		String cloudName = cName;
		logger.debug("inside   loadBackupBatch /bsportal/load/backup/ah/ " );
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");

		CloudLicenseTo cl = licenseService.validateLicense(cloudName);

		if (!checkLicense(cl, response)) {
			logger.debug("Invalid cloud name ....");
			return null;
		}

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");

		if (!performAuthorization(cl.getCloud().getCloudId(), cloudName, token, response,
				userName)) {
			return null;
		}

		try {

			String batchId = request.getHeader("batchId");
			logger.debug(batchId + "   loadBackupBatch /bsportal/load/backup/ah/ " + userName);

			List<BackupHistoryFileElement> list = backupBatchAHService.loadAllFilesForBatch(cl.getCloud().getCloudId(),
					batchId, cloudName, userName);

			modelAndView.addObject(list);

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			logger.trace(" Error during load of files for activity history .... " + e);
			logger.error(" Error during load of files for activity history .... " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return modelAndView;
	}

	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/update/backup/table", method = RequestMethod.POST)
	public void updateUploadStatusBackupTable(@PathVariable("cloudName") String cName,
			HttpServletRequest request, HttpServletResponse response) {

		String cloudName = cName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling /update/backup/table ...");
		logger.debug("calling /update/backup/table ...");
		try {
			logger.debug("cloudName:" + cloudName);
			if (StringUtils.isBlank(cloudName)) {
				throw new BaseException("Invalid request.");
			}
			
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			
			int cloudId = cl.getCloud().getCloudId();

			if (registry.get(cloudId).isValidateAuthToken()) {
				String token = request.getHeader("token");
				if (!validToken(token, cloudId, response)) {
					return;
				}
			}
			
			cloudName = cl.getCloud().getCloudName();			
			
			String backupId = request.getHeader("backup-id");
			String storagePlace = request.getHeader("storage-place");
			
			logger.debug("Backup ID from header:" + backupId + "storag place:"+ storagePlace);

			backupService.updateODBstatusOfFile(cloudId, cloudName, new ObjectId(backupId), storagePlace);

			logger.debug("status: 200 For Update azure file status");
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DataAccessException e) {
			logger.trace("DataAccessException  " + e);
			logger.error("DataAccessException  " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		} catch (BaseException e) {
			logger.trace("BaseException  " + e);
			logger.error("BaseException  " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/save/backupfile/user/{userName}/", method = RequestMethod.PUT)
	public void saveBackupFileInfo(@PathVariable("cloudName") String cName, @PathVariable("userName") String userName,
			@RequestBody BluKryptBackupFileElement bluKryptBackupFileElement, HttpServletRequest request,
			HttpServletResponse response) {

		String cloudName = cName;
		logger.debug("calling save backup file info in couch DB ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}

			BackupFile backupFile = new BackupFile();
			BeanUtils.copyProperties(bluKryptBackupFileElement, backupFile);
			backupFile.setId(new ObjectId(bluKryptBackupFileElement.getBackupId()));

			backupService.saveBackupFileInfo(cloudId, cloudName, userName, backupFile);

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.trace("Exception  " + e);
			logger.error("Exception  " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			logger.error("Error failed to save backup file info ..." + e.getMessage());
		}

		logger.debug("end of calling /authenticateOneDrive ...");
	}

	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/get/backupfile/", method = RequestMethod.GET)
	public ResponseEntity<BluKryptBackupFileElement> getExternalBackupFile(@PathVariable("cloudName") String cName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = cName;
		logger.debug("calling BluKryptBackupFileElement get backup file info in couch DB ...");
		BackupFile backupFile = null;
		BluKryptBackupFileElement element = new BluKryptBackupFileElement();
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return null;
			}
			String id = request.getHeader("backup-file-id");

			backupFile = backupService.getBackupFile(cloudId, cloudName, userName, id);
			List<ChunkFileInfoElement> chunkList = new ArrayList<>();
			if (backupFile != null) {
				for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
					ChunkFileInfoElement file = new ChunkFileInfoElement();
					BeanUtils.copyProperties(chunkFile, file);
					chunkList.add(file);
				}
				BeanUtils.copyProperties(backupFile, element);
				element.setBackupId(backupFile.getId().toString());
				// removing the existing chunkfiles list and resetting list
				element.getChunkFiles().clear();
				element.getChunkFiles().addAll(chunkList);
			} else {
				logger.debug("BACKUP FILE NOT AVAILABLE ......." + id);
			}

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("Error failed to get backup file info ..." + e.getMessage());
		}

		logger.debug("end of calling /get External BackupFile Info ...");
		return new ResponseEntity<BluKryptBackupFileElement>(element, HttpStatus.OK);
	}

	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/save/pginfo/", method = RequestMethod.PUT)
	public void saveBackupPgInfo(@PathVariable("cloudName") String cloudName, @RequestBody PGInfoElement pgInfoElement,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug("calling save backup file info in couch DB ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}

			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}

			String tableName = request.getHeader("tableName");
			
			backupService.savePGInfo(cloudId,tableName, pgInfoElement);

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			logger.error("Error failed to save backup file info ..." + e.getMessage());
		}

		logger.debug("end of calling /authenticateOneDrive ...");
	}

	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/save/external/pginfo/", method = RequestMethod.PUT)
	public void saveExternalBackupPgInfo(@PathVariable("cloudName") String cloudName,
			@RequestBody PGInfoElement pgInfoElement, HttpServletRequest request, HttpServletResponse response) {
		logger.debug("calling save backup file info in couch DB ...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}

			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
				return;
			}

			String tableName = request.getHeader("tableName");
			
			backupService.savePGInfo(cloudId,tableName, pgInfoElement);

			response.setStatus(HttpServletResponse.SC_OK);
		} catch (BaseException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			logger.trace("Error failed to save backup file info ..." + e);
			logger.error("Error failed to save backup file info ..." + e.getMessage());
		}

		logger.debug("end of calling /authenticateOneDrive ...");
	}

	
	@RequestMapping(value = "cloud/{cloudName}/backup/files/child/agent", method = RequestMethod.GET, produces = "text/xml; charset=utf-8")
	public ModelAndView getFileNamesOfFolderForAgent(@PathVariable("cloudName") String cName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = cName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		response.setContentType("text/html; charset=UTF-8");
		logger.debug("calling /backup/files/child/agent ...");
		String devicePath = request.getHeader("filePath");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}

			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			User user = new User();

			if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
				return null;
			}

			List<BackupElement> backupElements = getBackupElementsForAgent(cloudName, request, response, devicePath, true);

			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);

			return modelAndView;
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

	}
	
	@RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/backup/files/child/agent", method = RequestMethod.GET, produces = "text/xml; charset=utf-8")
	public ModelAndView getFileNamesOfFolderForAgenttoUPL(@PathVariable("cloudName") String cName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = cName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		response.setContentType("text/html; charset=UTF-8");
		logger.debug("calling /backup/files/child/agent ...");
		boolean isrestoreDeletedFile = true;
		String devicePath = request.getHeader("filePath");
		String restoreDeletedFileStr = request.getHeader("restoreDeletedFile");
		if(!StringUtils.isEmpty(restoreDeletedFileStr)){
			isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
		}
		
		logger.debug("...isrestoreDeletedFile..." + isrestoreDeletedFile);
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}

			int cloudId = cl.getCloud().getCloudId();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			User user = new User();

			if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
				return null;
			}
			// the file path header may be sent base64-encoded
			String headerEncoding = request.getHeader("header-encoding");
			if (StringUtils.isNotEmpty(headerEncoding) && "base64".equalsIgnoreCase(headerEncoding)
					&& StringUtils.isNotEmpty(devicePath)) {
				devicePath = decodeBase64UTFString(request.getHeader("filePath"));
			}
			logger.debug("...headerEncoding...."+headerEncoding +"....devicepath...."+devicePath);
			
			List<BackupElement> backupElements = getBackupElementsForAgent(cloudName, request, response, devicePath, isrestoreDeletedFile);

			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);

			return modelAndView;
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

	}

}
