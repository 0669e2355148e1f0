package com.zallavia.bluvault.backup.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.response.ResponseMetadataElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Endpoints for restorable size and zip limits of a device backup, and for listing and deleting
 * files in a user's download folder.
 */
@Controller
public class BackupController extends BaseController {

	private static Logger logger = LogManager.getLogger(BackupController.class);

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private BackupService backupService;

	@Autowired
	private DeviceManagementService deviceManagementService;
	
	@Autowired
	private CloudSettingsService cloudSettingsService;

	
	/**
	 * getMetadataElement method is used to construct the response metadata details with
	 * total records, page number, records per page and links
	 * 
	 * @param recordsPerPage
	 * @param pageNumber
	 * @param totalRecords
	 * @param link
	 * @param queryMap
	 * @return ResponseMetadataElement
	 */
	public ResponseMetadataElement getMetadataElement(int recordsPerPage, int pageNumber, long totalRecords,
			String link, Map<String, String[]> queryMap) {
		ResponseMetadataElement metadata = new ResponseMetadataElement();
		metadata.setRecordsPerPage(recordsPerPage);
		metadata.setPageNumber(pageNumber);
		metadata.setTotalCount(totalRecords);
		String queryParameters = getQueryParametersAsString(queryMap);
		long lastPageNo=0;
		 // lastPageNo is the ceiling of totalRecords / recordsPerPage: 25 records at 10 per page
		 // gives 3. recordsPerPage must not be zero or the modulo throws ArithmeticException.
		 if(totalRecords%recordsPerPage==0) {
			   lastPageNo = totalRecords/recordsPerPage;
		 	}
		 else {
			 lastPageNo = totalRecords/recordsPerPage +1;
		 	}
		Map<String, String> linksMap = new HashMap<String, String>();
		linksMap.put("self", link + "?pageNumber=" + pageNumber + "&recordsPerPage=" + recordsPerPage + queryParameters);
		linksMap.put("first", link + "?pageNumber=1&recordsPerPage=" + recordsPerPage + queryParameters);
		logger.debug("..currentPAge..."+ pageNumber);
		long prvPage=1 ; long nxtPage=1;;
		// The previous link never goes below page 1.
		if(pageNumber>1) {
			prvPage=(pageNumber)-1;
		}	
		
		// Once the last page is reached, the next link stays on it instead of pointing past it.
		if(pageNumber==lastPageNo)
			nxtPage=lastPageNo;
		else
			nxtPage = pageNumber+1;
		logger.debug(prvPage + "...prev and next"+ nxtPage);
		linksMap.put("previous", link + "?pageNumber="+prvPage+"&recordsPerPage=" + recordsPerPage + queryParameters);
		linksMap.put("next", link + "?pageNumber="+nxtPage+"&recordsPerPage=" + recordsPerPage + queryParameters);
		logger.debug(totalRecords+"..totalrec/recordsCount..."+ recordsPerPage);
		linksMap.put("last", link + "?pageNumber="+lastPageNo+"&recordsPerPage=" + recordsPerPage + queryParameters);
		metadata.setLinks(linksMap);
		return metadata;
	}

	/**
	 * getQueryParametersAsString method is used to get all the query parameters
	 * as string
	 * 
	 * @param queryMap
	 * @return String
	 */
	public String getQueryParametersAsString(Map<String, String[]> queryMap) {
		StringBuilder queryParameters = new StringBuilder();
		// Paging keys are dropped in any letter case because every link writes its own pageNumber
		// and recordsPerPage. Only the first value of a repeated key is kept. Each pair starts
		// with "&" since the link already holds the "?".
		if (!CollectionUtils.isEmpty(queryMap)) {
			for (String key : queryMap.keySet()) {
				if (!key.equalsIgnoreCase("pageNumber") && !key.equalsIgnoreCase("recordsPerPage"))
					queryParameters.append("&").append(key).append("=").append(queryMap.get(key)[0]);
			}
		}
		return queryParameters.toString();
	}

	/**
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/device/calculate/restorablesize", method = RequestMethod.GET)
	public void calculateRestorableSizeForADevice(@PathVariable(value = "cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling cloud/{cloudName}/backup/device/{deviceName}/calculate/restorablesize ...");
		String deviceUUID = request.getHeader("deviceUUID");
		try {
			CloudLicenseTo cl = null;
			logger.debug("Calling calculate/restorablesize ");

			// The license is checked before the remaining headers are read. When checkLicense
			// fails it has already set the response, so the method returns without doing more.
			cl = licenseService.validateLicense(cloudName);

			// checks for license errors
			if (!(checkLicense(cl, response))) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			// The name from the license record replaces the path value, so later lookups use the
			// stored cloud name.
			cloudName = cl.getCloud().getCloudName();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			String path = request.getHeader("folder-path");

			String fileName = request.getHeader("file-name");
			String restoreDeletedFilesStr = request.getHeader("restore-deleted-files");
			String restoreTillTimeStamp = request.getHeader("restore-till-timestamp");
			boolean restoreDeletedFiles = false;
			boolean onlyDeletedFiles = false;
			logger.debug(restoreTillTimeStamp + "restore timestamp...restore deleted files...Calling calculate/restorablesize "
					+ restoreDeletedFilesStr);
			// "include" or "true" adds deleted files, "only" limits the result to deleted files,
			// and any other value leaves both off.
			if (StringUtils.isNotEmpty(restoreDeletedFilesStr)) {
				if (restoreDeletedFilesStr.equals("include") || restoreDeletedFilesStr.equals("true"))
					restoreDeletedFiles = true;
				if (restoreDeletedFilesStr.equals("only"))
					onlyDeletedFiles = true;
			}
			logger.debug(onlyDeletedFiles+"...."+restoreDeletedFiles +"&&&....path..."+path);
			
			if (StringUtils.isNotEmpty(path)) {
				// These headers arrive Base64 encoded and are decoded only when non-empty. HTML
				// entities are then unescaped, which leaves null as null.
				path = decodeBase64UTFString(path);
			}
			path=StringEscapeUtils.unescapeHtml3(path);
			
			logger.debug(fileName +"&&&....path1..."+path);
			if (StringUtils.isNotEmpty(fileName)) {
				fileName = decodeBase64UTFString(fileName);
			}
			fileName=StringEscapeUtils.unescapeHtml3(fileName);
			logger.debug(fileName +"&&&....path2..."+path);
			User user = new User();
			if (!(performAuthorization(cloudId, cloudName, token, user, response, userName))) {
				return;
			}

			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
			long[] result = backupService.getLatestRestorableSizeRecursive(cloudId, cloudName, device, path, fileName,
					restoreTillTimeStamp, restoreDeletedFiles, onlyDeletedFiles);
			logger.debug("totalRestorableSize:" + result[0]);
			logger.debug("totalNumber of files:" + result[1]);
			// Three headers are sent: a readable size in TB, GB or MB, the file count, and the raw
			// size as a number.
			response.setHeader("total-restorable-size", formatFileSize(result[0]));
			response.setHeader("total-number-of-files", String.valueOf(result[1]));
			response.setHeader("total-restorable-size-long", String.valueOf(result[0]));

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (DataAccessException e) {
			logger.trace("DataAccessException  :" + e);
			logger.error("DataAccessException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			logger.error("BaseException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}

	}

	/**
	 * size is in KB, matching the MB*1024 scaling used for the zip limit. Each unit needs strictly
	 * more than 1, so 2097152 gives "2.00 GB" but exactly 1024 gives "1024.00 MB". Zero or
	 * negative sizes print as "0.00 MB".
	 */
	private String formatFileSize(long size) {

		double m = size / 1024.0;
		double g = size / 1024.0 / 1024.0;
		double t = size / 1024.0 / 1024.0 / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00");
		String hrSize = null;
		if (t > 1) {
			hrSize = dec.format(t).concat(" TB");
		} else if (g > 1) {
			hrSize = dec.format(g).concat(" GB");
		} else {
			if (m <= 0) {
				m = 0;
			}
			hrSize = dec.format(m).concat(" MB");
		}
		return hrSize;
	}

	@RequestMapping(value = "cloud/{cloudName}/download/files", method = RequestMethod.GET)
	public ModelAndView downloadFiles(@PathVariable(value = "cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling cloud/{cloudName}/download/files ...");
		CloudLicenseTo cl = null;
		cl = licenseService.validateLicense(cloudName);
		if (!(checkLicense(cl, response))) {
			return null;
		}

		int cloudId = cl.getCloud().getCloudId();
		cloudName = cl.getCloud().getCloudName();
		User user = new User();
		// The directory below is built from user.getUserName(), so this call must leave the user
		// populated.
		if (!(performAuthorization(cloudId, cloudName, token, user, response, userName))) {
			return null;
		}
		List<BackupElement> backupElements = new ArrayList<BackupElement>();

		try {
			// Each user's files sit in a folder named by the lowercased user name. Only its direct
			// entries are listed, directories included.
			File downloadDir = new File("/zallavia/Downloads/"+ user.getUserName().toLowerCase()+"/");
			// A missing folder is not an error: the reply is an empty list with 200.
			if (downloadDir.exists()) {
				File[] files = downloadDir.listFiles();
				// listFiles returns null when the path is not a readable directory, which also
				// yields an empty list.
				if (files != null) {
					for (File file : files) {
						String name = file.getName();
						logger.debug("...files in download dir..."+name);
						BackupElement backupElement = new BackupElement();
						backupElement.setFileName(name);
						backupElement.setSize(file.length());
						backupElement.setLastServerModifiedTime(file.lastModified());
						backupElements.add(backupElement);
					}
				}
			}
			else
			{
				logger.debug("....no dir exists....");
			}
			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("end  cloud/{cloudName}/download/files ...");
			return modelAndView;
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		logger.debug("end calling cloud/{cloudName}/download/files ...");
		return null;
	}

	@Deprecated
	@RequestMapping(value = "/cloud/", method = RequestMethod.GET)
	public ResponseEntity<Cloud> getCloud(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Entering CloudSettingsController.pingCloud");
		try {
			// Always reads cloud id 1 rather than resolving a name from the path.
			Cloud cl = licenseService.getCloudByCloudId(1);
			String cloudName = cl.getCloudName();
			int cloudId = cl.getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken  = request.getHeader("azuretToken");
			if (!(getAuthToken(cloudName, cloudId, token, response, userName, azrToken))) {
				return null;
			}
			ResponseEntity<Cloud> entity = new ResponseEntity<Cloud>(cl, HttpStatus.OK);
			return entity;
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		return new ResponseEntity<Cloud>(HttpStatus.NO_CONTENT);
	}

	@Deprecated
	@RequestMapping(value = "/device/", method = RequestMethod.GET)
	public ResponseEntity<Device> getDevice(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Entering CloudSettingsController.pingCloud");
		
		// This endpoint answers 410 Gone to every request.
		response.setStatus(HttpServletResponse.SC_GONE);	
		         
		return null;
	}

	@RequestMapping(value = "cloud/{cloudName}/delete/download/files/", method = RequestMethod.POST)
	public ResponseEntity<Map<String, String>> deleteFiles(@PathVariable("cloudName") String cloudName,
			@RequestBody List<String> filenames, HttpServletRequest request, HttpServletResponse response) {
		logger.debug("start  cloud/{cloudName}/delete/download/files/ ...");
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response)) {
			// A license failure ends with 403 and an authorization failure with 401, each without
			// a body.
			return ResponseEntity.status(403).build();
		}
		int cloudId = cl.getCloud().getCloudId();
		cloudName = cl.getCloud().getCloudName();
		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
			return ResponseEntity.status(401).build();
		}
		Map<String, String> results = new HashMap<>();

		for (String filename : filenames) {
			String filePathObj = "/zallavia/Downloads/" + filename;
			logger.debug("....selected-file....."+filename);
			Path filePath = Paths.get("/zallavia/Downloads//"+user.getUserName()+"/", filename);
			// refuse names that point outside the user's download folder
			Path userDir = Paths.get("/zallavia/Downloads/" + user.getUserName()).normalize();
			// Path.startsWith compares whole name elements after normalize has resolved "..". So
			// "../other/x" falls outside and is reported as "not found", and a sibling folder
			// whose name merely begins with the user name does not count as inside.
			if (!filePath.normalize().startsWith(userDir)) {
				results.put(filename, "not found");
				continue;
			}
			try {
				// deleteIfExists returns false for a missing file and throws for a non-empty
				// directory, which ends up in the error entry below.
				boolean deleted = Files.deleteIfExists(filePath);
				if (deleted) {
					String fullPath = new File(filePathObj).getAbsolutePath();
					String prefix = "/zallavia/Downloads/";
					String relativePath = fullPath.replaceFirst("^" + prefix, "");
					// An audit record is written only when a file was actually removed.
					auditHistoryService.saveStatisticToDatabase(cloudId, "", "deleted file:",user.getUserName(),
							filename + " from downloads", "Portal",System.currentTimeMillis(),PCActionTypes.CLOUD_DELETE.getActionTypeValue());
				}
				// Results are keyed by filename, so a name sent twice keeps only its last outcome,
				// normally "not found" after the first deletion.
				results.put(filename, deleted ? "deleted" : "not found");
			} catch (Exception ex) {
				results.put(filename, "error: " + ex.getMessage());
			}
		}
		logger.debug("end  cloud/{cloudName}/delete/download/files/ ...");
		return ResponseEntity.ok(results);
	}

	
	/**
	 * checkZipDownloadIsPossible () method will be used to validate, if the selected
	 * files and folders are within the limits allowed for a zip download
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/device/validate/zipDownload", method = RequestMethod.GET)
	public void checkZipDownloadIsPossible(@PathVariable(value = "cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling cloud/{cloudName}/backup/device/validate/zipDownload ...");
		String deviceUUID = request.getHeader("deviceUUID");
		try {
			CloudLicenseTo cl = null;
			logger.debug("Calling validate/zipDownload  ");

			cl = licenseService.validateLicense(cloudName);

			// checks for license errors
			if (!(checkLicense(cl, response))) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();

			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			String path = request.getHeader("folder-path");

			String fileName = request.getHeader("file-name");
			String restoreDeletedFilesStr = request.getHeader("restore-deleted-files");
			String restoreTillTimeStamp = request.getHeader("restore-till-timestamp");
			boolean restoreDeletedFiles = false;
			boolean onlyDeletedFiles = false;
			logger.debug(restoreTillTimeStamp + "restore timestamp...restore deleted files...Calling validate/zipDownload e "
					+ restoreDeletedFilesStr);
			if (StringUtils.isNotEmpty(restoreDeletedFilesStr)) {
				if (restoreDeletedFilesStr.equals("include") || restoreDeletedFilesStr.equals("true"))
					restoreDeletedFiles = true;
				if (restoreDeletedFilesStr.equals("only"))
					onlyDeletedFiles = true;
			}
			logger.debug(onlyDeletedFiles+"...."+restoreDeletedFiles +"&&&....path..."+path);
			
			if (StringUtils.isNotEmpty(path)) {
				path = decodeBase64UTFString(path);
			}
			path=StringEscapeUtils.unescapeHtml3(path);
			
			logger.debug(fileName +"&&&....path1..."+path);
			if (StringUtils.isNotEmpty(fileName)) {
				fileName = decodeBase64UTFString(fileName);
			}
			fileName=StringEscapeUtils.unescapeHtml3(fileName);
			logger.debug(fileName +"&&&....path2..."+path);
			User user = new User();
			if (!(performAuthorization(cloudId, cloudName, token, user, response, userName))) {
				return;
			}
			Device device = deviceManagementService.getDeviceProperties(cloudId, cloudName, deviceUUID);
			// result[0] is the size in KB, result[1] the file count and result[2] the folder
			// count.
			long[] result = backupService.getLatestRestorableSizeRecursive(cloudId, cloudName, device, path, fileName,
					restoreTillTimeStamp, restoreDeletedFiles, onlyDeletedFiles);

			
			CloudPropertyElement cloudPropertyElement = cloudSettingsService.getCloudPropertyElement(cloudId);
			// The limit is stored in MB while result[0] is in KB, so it is scaled by 1024 first; a
			// 500 MB limit becomes 512000.
			long sizeAllowedForZipDownload = cloudPropertyElement.getSizeAllowedForZipDownloadInMB()*1024L;
			long totalRestorableSize=result[0];

			long totalNumberOfFiles=result[1];
			long totalNumberOfFolders=result[2];
			
			// Any one of the three counts over its limit rejects the download with 413. A value
			// exactly equal to its limit still passes.
			if (totalRestorableSize > sizeAllowedForZipDownload
					|| totalNumberOfFiles > cloudPropertyElement.getNoOfFilesAllowedForZipDownload()
					|| totalNumberOfFolders > cloudPropertyElement.getNoOfFoldersAllowedForZipDownload()  )	{
				
				logger.debug(
						"Folder download is failed due to limit reached...");
				response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
			}
					
					else {
					logger.debug("totalRestorableSize:" + result[0]);
					logger.debug("totalNumber of files:" + result[1]);
					response.setHeader("total-restorable-size", formatFileSize(result[0]));
					response.setHeader("total-number-of-files", String.valueOf(result[1]));
					response.setHeader("total-restorable-size-long", String.valueOf(result[0]));

					response.setStatus(HttpServletResponse.SC_OK);
				}
			
		} catch (DataAccessException e) {
			logger.trace("DataAccessException  :" + e);
			logger.error("DataAccessException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("BaseException  :" + e);
			logger.error("BaseException  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}
	
	
}
