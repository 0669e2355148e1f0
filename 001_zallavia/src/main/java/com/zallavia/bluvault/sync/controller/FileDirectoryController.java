/*
 * Serves REST endpoints that stream files into and out of a licensed cloud, plus older endpoints
 * that store and fetch sync entries and backup-file records. Each main upload or download handler
 * runs the same gate chain before any I/O: license validation, device validation, authorization
 * into a fresh User, device attachment, user validity, and finally a path-based access check from
 * validateMiniCloudAccessForUser. Any failed gate sets the response status and returns early.
 * After the gates, the work goes to UploadService or DownloadService. A successful transfer is
 * then recorded through AuditHistoryService with the file name, user and device.
 */
package com.zallavia.bluvault.sync.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.sync.element.SyncFileElement;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.BluKryptBackupFileElement;
import com.zallavia.paracloud.element.ChunkFileInfoElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.User;
import com.zallavia.psc.service.UserAndDeviceStatisticService;
import com.zallavia.rf.delegate.UploadService;
import com.zallavia.bluvault.backup.exception.ResourceFunnelException;
import com.zallavia.rf.service.DownloadService;
import com.zallavia.rf.to.UploadStatusAndIndexTO;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * This controller lets rest users upload and download files to the cloud
 * 
 *
 */
@Controller
public class FileDirectoryController extends BaseController {
	
	/**
	 * Shared logger; exceptions are logged twice, with the full exception at trace level and only
	 * the message at error level.
	 */
	private static Logger logger = LogManager.getLogger(FileDirectoryController.class);
	@Autowired
	private UploadService uploadService;
	
	 @Autowired
	    CloudConfigRegistry registry;
	 
	@Autowired
	private DownloadService downloadService;
	
	@Autowired
	UserAndDeviceStatisticService userAndDeviceStatisticService;
	
	@Autowired
	private LicenseService licenseService;
	
	@Autowired
	private AuditHistoryService auditHistoryService ;
	
	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;
	
	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;
	
	/**
	 * Lower-case marker searched for in the device's lower-cased OS type to decide whether request
	 * paths use backslash separators.
	 */
	private static final String WINDOWS_OS = "win";
	
	/**
	 * Used as the debug message when closing streams fails, and as the errorMessage header value
	 * when a download hits an IOException.
	 */
	private static final String IO_EXCEPTION = "IOException ";
	
	private static final String EXCEPTION = "Exception";
	
	/**
	 * This method lets rest users upload a file to the cloud
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/upload", method = RequestMethod.PUT)
	public void uploadFile(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request,
			HttpServletResponse response) {
		// Upload metadata travels in request headers and the file content is the raw request body,
		// so the body stream must be consumed or closed on every exit.
		logger.debug("INSIDE FileDirectoryController cloud/{cloudName}/upload ");
		String cloudNameTemp = cloudName;
		FileElement fileElement = null ;
		String renamedConflictedOriginalFileName = null;
		boolean requestSuccess = false;
		InputStream inputStream = null;
		String token=request.getHeader("token");
		String userName=request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName)){
			// The userName header is always sent Base64-encoded, unlike file-path and file-name,
			// which are decoded only when header-encoding asks for it.
			userName=decodeBase64UTFString(userName);
		}
		String miniCloudId = request.getHeader("multi-cloud-id");
		// Uploads use the stricter check that also covers storage restrictions; downloads and the
		// sync lookups call plain validateLicense.
		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
		// On some early exits the request body is explicitly closed so the unread upload stream is
		// released.
		if(!checkLicense(cl,response)){
			closeInputStreamIfExists(request);
			return;
		}
		// From here the cloud name from the license record is used; the raw path variable is still
		// passed to performAuthorization.
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();

		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId,cloudNameTemp,token,cl.getCloud());
	    // The empty User is filled in by performAuthorization and then read by checkIfUserIsValid
	    // and the access check.
	    User user = new User();
	    if(!performAuthorization(cloudId, cloudName, token, user, response,userName)){
	    	return;
	    }
		if(!checkLicense(code.getStatus(),response)){
			closeInputStreamIfExists(request);
			return;
		}
	    if(!checkIfDeviceIsAttached(cl.getCloud().getCloudId(),cl.getCloud().getCloudName(),response)){
	    	return;
	    }
	    if(!checkIfUserIsValid(user,1,response)){
			closeInputStreamIfExists(request);
	    	return;
	    }
	    
	    String headerEncoding = request.getHeader("header-encoding");
	    String filePath ;
	    String fileName ;
	    String fileMetadata;
	    // Only the value "base64" (any case) triggers decoding; any other or absent value uses the
	    // three headers as they arrive.
	    if(headerEncoding != null && "base64".equalsIgnoreCase(headerEncoding)){
	    	filePath = decodeBase64UTFString(request.getHeader("file-path"));
			fileName = decodeBase64UTFString(request.getHeader("file-name"));
			fileMetadata = decodeBase64UTFString(request.getHeader("meta-data"));
	    }else{
			 filePath = request.getHeader("file-path");
			 fileName = request.getHeader("file-name");
			 fileMetadata = request.getHeader("meta-data");
	    }
		// Rejects with 400 or 401 before any body is read when the path is not under the expected
		// root or the user may not use its second segment.
		if(!validateMiniCloudAccessForUser(response, filePath, cloudId, cloudNameTemp, code,user)){
			return ;
		}
	    try{
			fileElement = new FileElement();
	    	fileElement.setFileName(fileName);
	    	fileElement.setMetaData(fileMetadata);
	    	fileElement.setFileCompletePath(filePath);
			// Boolean.valueOf yields false for a missing header, so absent is-exists or is-folder
			// headers mean a non-existing regular file.
			fileElement.setExists(Boolean.valueOf(request.getHeader("is-exists")));
			fileElement.setFolder(Boolean.valueOf(request.getHeader("is-folder")));
			fileElement.setMd5checksum(request.getHeader("fileMD5"));
			fileElement.setSize(request.getHeader("file-size"));
			String fileModifiedTimestamp = request.getHeader("modified");
			// A missing or non-numeric modified or crawlTimestamp header throws
			// NumberFormatException here, which the generic catch turns into a 500 with the
			// message in errorMessage.
			fileElement.setLastModifiedTimestamp(Long.valueOf(fileModifiedTimestamp));
			fileElement.setCrawlTimestamp(Long.parseLong(request.getHeader("crawlTimestamp")));
			// Allows 1% over the configured limit after scaling by 1024 twice; a limit of 100
			// gives about 100 × 1,048,576 × 1.01 = 105,906,176 bytes.
			long cloudSizeAllowedInBytes = (long) (licenseService.getCloudDiskSpaceLimit(cloudNameTemp) * 1024L * 1024L * 1.01f);
			
	        // Folders carry no content, so the upload service gets a null stream and the body is
	        // never opened.
	        if (fileElement.isFolder() == true) {
				UploadStatusAndIndexTO uploadStatusAndIndexTO = uploadService
						.uploadFile(cloudId, cloudNameTemp, cl.getCloud(),
								null, fileElement, cloudSizeAllowedInBytes,miniCloudId,code.getDevice());
				
				response.setStatus(HttpServletResponse.SC_OK);
				// A non-null search index returned by the upload is stored so the new entry
				// becomes searchable.
				if (uploadStatusAndIndexTO.getSearchIndex() != null) {
					addSearchIndexToTable(cl.getCloud(),
							uploadStatusAndIndexTO.getSearchIndex());
				}
			} else {
				inputStream = request.getInputStream();
				UploadStatusAndIndexTO uploadStatusAndIndexTO = uploadService
						.uploadFile(cloudId, cloudNameTemp, cl.getCloud(),
								inputStream, fileElement, cloudSizeAllowedInBytes,miniCloudId,code.getDevice());
				
				if (uploadStatusAndIndexTO.getSearchIndex() != null) {
					addSearchIndexToTable(cl.getCloud(),
							uploadStatusAndIndexTO.getSearchIndex());
				}
				// A non-null conflict name means the service stored the upload under a different
				// name; the client gets 409 plus that name in upload-conflict, yet the call still
				// counts as a success.
				renamedConflictedOriginalFileName = uploadStatusAndIndexTO.getConflictFileName();
				if (renamedConflictedOriginalFileName != null) {
					response.setHeader("upload-conflict",
							renamedConflictedOriginalFileName);
					response.setStatus(HttpServletResponse.SC_CONFLICT);
				}else{
					response.setStatus(HttpServletResponse.SC_OK);
				}
			}	
			requestSuccess = true;
		}catch(ResourceFunnelException e){
			logger.trace("" + e);
			logger.error("Exception while uploading file " + e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
		}
		catch(Exception e){
			logger.trace(""+e);
			logger.error("Exception while uploading file "+e.getMessage());
			response.setHeader("errorMessage", e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		finally{
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.debug(IO_EXCEPTION,e);
				}
			}
			try {
				response.getOutputStream().flush();
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.debug(IO_EXCEPTION,e);
			}
			
		}
	    // Audit happens only after a successful upload, naming the renamed file when a conflict
	    // occurred and otherwise the client-supplied file name.
	    if(requestSuccess && fileElement != null && renamedConflictedOriginalFileName != null) {
	    	auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, "uploaded",code.getDevice().getUserName(),renamedConflictedOriginalFileName, code.getDevice().getDeviceName(), System.currentTimeMillis(),PCActionTypes.FILE_UPLOAD.getActionTypeValue());
	    }else if(requestSuccess && fileElement != null) {
	    	auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, "uploaded",code.getDevice().getUserName(),fileElement.getFileName(), code.getDevice().getDeviceName(), System.currentTimeMillis(),PCActionTypes.FILE_UPLOAD.getActionTypeValue());
		}
	}

	/**
	 * This method lets rest users insert a sync entry for a file in the cloud
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/sync/blukrypt/upload", method = RequestMethod.POST)
	public void insertEntryFromBlukrypt(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
		// Unlike the header-driven upload, this endpoint reads the token and all file fields from
		// request parameters and stores only a sync entry, with no content stream.
		logger.debug("INSIDE FileDirectoryController sync1/upload ");
		String cloudNameTemp = cloudName;
		String renamedConflictedOriginalFileName = null;
		InputStream inputStream = null;
		SyncFileElement syncFileElement = new SyncFileElement();
		String token = request.getParameter("token");
		// Always zero here, passed to insertSyncEntryForFile as the mini-cloud id.
		int miniCloudId = 0;
		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			closeInputStreamIfExists(request);
			return;
		}
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");
		// Authorization here goes through getAuthToken, which also receives the Azure token
		// header, instead of performAuthorization.
		if(!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)){
			return ;
		}
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId,cloudNameTemp,token,cl.getCloud());
		
		logger.debug("!!!!!! ..... " + request.getParameter("userName"));
		
		code.getDevice().getDeviceName();
		// The user name sent by the client is replaced with the one registered on the validated
		// device, and that is what the sync entry records.
		userName = code.getDevice().getUserName();
		SyncFileElement element = new SyncFileElement();
		logger.debug("!!!!! ..... " + element.toString());
		String filePath = "";
		String fileName = "";
		String fileMetadata = "";
		
		
		try {
			logger.debug("!!!!! ..... " + request.getParameter("file-name"));
			syncFileElement.setFileName(request.getParameter("file-name"));
			syncFileElement.setMetaData(request.getParameter("meta-data"));
			syncFileElement.setFileCompletePath(request.getParameter("file-path"));
			syncFileElement.setExists(Boolean.valueOf(request.getParameter("is-exists")));
			syncFileElement.setFolder(Boolean.valueOf(request.getParameter("is-folder")));
			syncFileElement.setMd5checksum(request.getParameter("fileMD5"));
			syncFileElement.setSize(request.getParameter("file-size"));
			String fileModifiedTimestamp = request.getParameter("modified");
			// A missing modified parameter makes Long.valueOf throw, ending in a 500 response.
			syncFileElement.setLastModifiedTimestamp(Long.valueOf(fileModifiedTimestamp));
			syncFileElement.setUserName(userName);
			long cloudSizeAllowedInBytes = (long) (licenseService.getCloudDiskSpaceLimit(cloudNameTemp) * 1024L * 1024L * 1.01f);

			String osType = "Android";
			String deviceUUID = request.getParameter("deviceUUID");
			// The revision id produced for the new sync entry goes back to the client in the
			// syncRevisionId header for later lookups.
			String revisionId = uploadService.insertSyncEntryForFile(cloudId, cloudNameTemp, cl.getCloud(), syncFileElement, cloudSizeAllowedInBytes, miniCloudId,
					deviceUUID);
			logger.debug(" REVISION ID ............... " + revisionId);
			response.setHeader("syncRevisionId", revisionId);
			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			logger.trace("Exception :"+e);
			logger.error("Exception :"+e.getMessage());
			response.setHeader("errorMessage", e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {

			try {
				response.getOutputStream().flush();
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.debug(IO_EXCEPTION,e);
			}
		}
		// Sits after the try/finally, so an upload audit entry is written whether the insert
		// succeeded or failed.
		auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, "uploaded",code.getDevice().getUserName(),syncFileElement.getFileName(), code.getDevice().getDeviceName(), System.currentTimeMillis(),PCActionTypes.FILE_UPLOAD.getActionTypeValue());
	}

	/**
	 * Stores a backup-file record sent as JSON, converting the transport element and each of its
	 * chunk entries into the domain types.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/save/syncfile/user/{userName}/", method = RequestMethod.PUT)
	public void saveBackupFileInfo(@PathVariable("cloudName") String cloudName,
			@PathVariable("userName") String userName,
			@RequestBody BluKryptBackupFileElement bluKryptBackupFileElement,
			HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("calling save backup file info in couch DB ...");

		try {
			String cloudNameTemp = cloudName;
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if(!checkLicense(cl,response)){
				return;
			}
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String azrToken = request.getHeader("azuretToken");
		    // The user name comes from the URL path here rather than from a header.
		    if(!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)){
		    	return;
		    }
			BackupFile backupFile = new BackupFile();
			// copy the properties of BluKript backup file object to the POJO
			// backup file
			BeanUtils.copyProperties(bluKryptBackupFileElement,backupFile);
			// Each chunk is copied into a new ChunkFile and appended to the list held by
			// backupFile, converting the element's chunk entries one by one.
			for (ChunkFileInfoElement chunkFileInfo : bluKryptBackupFileElement.getChunkFiles()) {
				ChunkFile chunkFile = new ChunkFile();
				BeanUtils.copyProperties(chunkFileInfo, chunkFile);
				backupFile.getChunkFiles().add(chunkFile);
			}
			// The backupId string must be a valid ObjectId hex form; otherwise the constructor
			// throws and the generic catch returns 500.
			backupFile.setId(new ObjectId(bluKryptBackupFileElement.getBackupId()));
			uploadService.saveSyncFileInfo(cloudId, cloudNameTemp,userName, backupFile);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.trace("Exception :"+e);
			logger.error("Exception :"+e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("Error failed to save backup file info ..."
					+ e.getMessage());
		}
		logger.debug("end of calling /authenticateOneDrive ...");
	}

	/**
	 * Looks up a stored backup-file record by the sync-revision-id header and converts it back
	 * into the transport element, chunk by chunk.
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/get/syncfile/", method = RequestMethod.GET)
	public ResponseEntity<BluKryptBackupFileElement> getExternalBackupFile(
			@PathVariable("cloudName") String cloudName,
			HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("calling BluKryptBackupFileElement get backup file info in couch DB ...");

		// The element is created up front so the method still has a body to return when no record
		// is found.
		BackupFile backupFile = null;
		BluKryptBackupFileElement element = new BluKryptBackupFileElement();
		try {
			String cloudNameTemp = cloudName;
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if(!checkLicense(cl,response)){
				return null;
			}
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
		    if(!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)){
		    	return null;
		    }
			// Re-reads the same header; the user name passed to getSyncFile is the raw header
			// value, not Base64-decoded.
			userName=request.getHeader("userName");
			String id = request.getHeader("sync-revision-id");
			backupFile = uploadService.getSyncFile(cloudId, cloudNameTemp, userName, id);
			List<ChunkFileInfoElement> chunkList = new ArrayList<>();
			// When no record exists for the id, the empty element is returned with status 200.
			if (backupFile != null) {
				for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
					ChunkFileInfoElement file = new ChunkFileInfoElement();
					BeanUtils.copyProperties(chunkFile, file);
					chunkList.add(file);
				}
				BeanUtils.copyProperties(backupFile,element);
				element.setBackupId(backupFile.getId().toString());
				// The chunk list on the element is cleared before the converted entries are added,
				// so it holds only ChunkFileInfoElement objects built from the stored chunks.
				element.getChunkFiles().clear();
				element.getChunkFiles().addAll(chunkList);
			} else {
				logger.debug("Sync FILE NOT AVAILABLE ......." + id);
			}
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (BaseException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(""+e);
			logger.error("Error failed to get backup file info ..."
					+ e.getMessage());
		}
		logger.debug("end of calling /get External BackupFile Info ...");
		// The returned entity always carries 200 with the element, whether it was filled from a
		// record or left empty.
		return new ResponseEntity<>(element, HttpStatus.OK);
	}

	/**
	 * This method lets rest users download a file from the cloud
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value="/cloud/{cloudName}/download", method = RequestMethod.GET)
	public void downloadFile(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request,
			HttpServletResponse response) {
		// The file to serve is named by the relative-path header, which the access check below
		// also parses.
		logger.debug("SYNC DOWNLOAD ........... /cloud/{cloudName}/download ");
		InputStream inputStream = null;
		List<Object> downloadReturnList = null;
		String relativePath = request.getHeader("relative-path");
		String token=request.getHeader("token");
		String userName=request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName)){
			userName=decodeBase64UTFString(userName);
		}
		logger.debug("SYNC DOWNLOAD path ...........  "+ relativePath);
		String cloudNameTemp = cloudName;
		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if(!checkLicense(cl,response)){
			return;
		}
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId,cloudNameTemp,token,cl.getCloud());
		// Unlike the upload, the device status is checked before authorization.
		if (!checkLicense(code.getStatus(),response)) {
			return;
		}
		User user = new User();
		if(!performAuthorization(cloudId, cloudName, token, user, response,userName)){
			return;
		}
		if(!checkIfDeviceIsAttached(cl.getCloud().getCloudId(),cl.getCloud().getCloudName(),response)){
			return;
		}
		if (!checkIfUserIsValid(user, 1, response)) {
			return;
		}
		if(!validateMiniCloudAccessForUser(response, relativePath, cloudId, cloudNameTemp, code,user)){
			return ;
		}
		try {
			// The download service returns a positional list: index 0 is the content stream, 1 the
			// content type, 2 the size as a string, and 3 the MD5 checksum.
			downloadReturnList = downloadService.downloadFile(cloudId,cloudNameTemp,relativePath,code.getDevice());
			response.addHeader("file-size",(String) downloadReturnList.get(2));
			response.setStatus(HttpServletResponse.SC_OK);
			response.addHeader("fileMD5", (String) downloadReturnList.get(3));
			inputStream = (BufferedInputStream) downloadReturnList.get(0);
			response.setContentType((String) downloadReturnList.get(1));
			// Headers and content type are set before copying because the copy writes the body and
			// commits the response.
			FileCopyUtils.copy(inputStream, response.getOutputStream());
			// The download is audited only after the whole stream was copied, using just the last
			// path segment as the file name.
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, "downloaded",code.getDevice().getUserName(),parseFileName(relativePath), code.getDevice().getDeviceName(), System.currentTimeMillis(),PCActionTypes.FILE_DOWNLOAD.getActionTypeValue());
		} catch (ResourceFunnelException e) {
			logger.trace(""+e);
			logger.error("Exception while downloading file "+e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
		} catch (IOException ex) {
			logger.trace(""+ex);
			logger.error("Exception while downloading file "+ex.getMessage());
			response.setHeader("errorMessage", IO_EXCEPTION);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// The stream is closed quietly on every path, including when the service threw before
			// it was assigned.
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	/**
	 * Normalises backslashes to slashes so File.getName returns the last segment on any OS;
	 * "ZallaVia\docs\a.txt" gives "a.txt". The path must not be null.
	 */
	private String parseFileName(String relativePath) {
		File file = new File(relativePath.replace("\\", "/"));
		return file.getName();
	}

	/** This method lets rest users download a file from the cloud
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/cloud/{cloudName}/download/thumbnail", method = RequestMethod.GET)
	public void downloadDODFile(@PathVariable("cloudName") String cloudName, 
			HttpServletRequest request,
			HttpServletResponse response) {
		String relativePath = request.getHeader("relative-path");
		String token = request.getHeader("token");
		String userName=request.getHeader("userName");
		if(StringUtils.isNotEmpty(userName)){
			userName=decodeBase64UTFString(userName);
		}
		String cloudNameTemp = cloudName;
		boolean requestSuccess = false;
		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if(!checkLicense(cl,response)){
			return;
		}
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId,cloudNameTemp,token,cl.getCloud());
		if (!checkLicense(code.getStatus(),response)) {
			return;
		}
		User user = new User();
		if(!performAuthorization(cloudId, cloudName, token, user, response,userName)){
			return;
		}
		if(!checkIfDeviceIsAttached(cl.getCloud().getCloudId(),cl.getCloud().getCloudName(),response)){
			return;
		}

		if (!checkIfUserIsValid(user,1, response)) {
			return;
		}
		if(!validateMiniCloudAccessForUser(response, relativePath, cloudId, cloudNameTemp, code,user)){
			return ;
		}

		try {
			List<Object> downloadReturnList = downloadService.downloadDODFile(cloudId,cloudNameTemp,relativePath,code.getDevice());
			response.setContentType((String) downloadReturnList.get(1));
			response.addHeader("file-size", (String) downloadReturnList.get(2));
			response.setStatus(HttpServletResponse.SC_OK);
			InputStream inputStream = (BufferedInputStream) downloadReturnList
					.get(0);
			FileCopyUtils.copy(inputStream, response.getOutputStream());
			// Closes the stream only after a full copy; requestSuccess is set afterwards, so the
			// audit below runs only when the body was delivered.
			IOUtils.closeQuietly(inputStream);
			requestSuccess = true;
		} catch (ResourceFunnelException e) {
			logger.trace(""+e);
			logger.error("Exception while downloading dod file "+e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			logger.debug("@@@@@@@@@@ --Setting response for dod"  + e.getResponseCode() );
			response.setStatus(e.getResponseCode());
		} catch (IOException ex) {
			logger.trace(""+ex);
			logger.error("Exception while downloading dod file "+ex.getMessage());
			response.setHeader("errorMessage", ex.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		if(requestSuccess) {
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, "downloaded",code.getDevice().getUserName(),parseFileName(relativePath), code.getDevice().getDeviceName(), System.currentTimeMillis(),PCActionTypes.FILE_DOWNLOAD.getActionTypeValue());
		}
	}
	
	/**
	 * Splits the path into segments and requires the first to be the fixed root name (any case);
	 * the second segment, if present, names the mini-cloud whose access is checked for the user.
	 * For example, "ZallaVia\Team\a.txt" from a Windows device checks "Team".
	 */
	private boolean validateMiniCloudAccessForUser(HttpServletResponse response,String relativePath,int cloudId,String cloudName,DeviceStatusTo code,User user) {
		String [] params;
		// Windows devices send backslash-separated paths; other devices use the cloud path
		// separator constant. A null path or OS type would throw here.
		if(code.getDevice().getOsType().toLowerCase().contains(WINDOWS_OS)) {
			params = relativePath.split("\\\\");
		}else {
			params = relativePath.split(GeneralHelperConstant.CLOUD_PATH_SEPARATOR);
		}
		// A path starting with a separator yields an empty first segment and is rejected with 400,
		// as is any other root name.
		if(params == null || params.length == 0 || !params[0].equalsIgnoreCase("ZallaVia")) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return false;
		}
		// A path that is only the root has no mini-cloud segment and is allowed without the
		// access-control call.
		if(params.length > 1) {
			if(!miniCloudAccessControlService.validateMiniCloudOperationAccessForUser(cloudId, cloudName, user, params[1])) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return false;
			}
		}
		return true;
	}

}
