/*
 * Serves portal download requests by answering with a signed URL in a response header instead of
 * streaming file content. A request first passes the cloud license check, then either the
 * share-link checks (when the isShare header is true) or token authorization, then an optional
 * one-time access-key check. The file is then found by backup ID inside a mini cloud, when the
 * path's first segment names one, or inside the requesting user's space. After that a signed URL
 * is generated, sync overview and audit entries are written, and share accesses are logged. Failed
 * checks return early, setting 404, 451 or 500, except after performAuthorization, which is handed
 * the response itself.
 */
package com.zallavia.bluvault.sync.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.sync.service.impl.SyncdownloadServiceImpl;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.pcbd.dao.SharedFileImageDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.pcbd.domain.SharedFileImageHistory;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.dao.SyncFileDao;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class SyncDownloadController extends BaseController {
	  private static Logger logger = LogManager.getLogger(SyncDownloadController.class);
	  /**
	   * Lifetime of a one-time access key, measured from the OTP's modified time: 5 * 60 * 1000 =
	   * 300000 ms, which is five minutes.
	   */
	  private static final long TWO_MIN_IN_MILLI = 5 * 60 * 1000;
	  
	  @Resource 
	  private LicenseService licenseService;

	  @Resource 
	  private UserDao userDao;
	  
	  /**
	   * Resolves the backup image for a download, while resourceSyncService below records the sync
	   * overview.
	   */
	  @Autowired
	  private ResourceSyncService resourceService;
	  
	  @Autowired
	  private SyncFileDao syncFileDao;
	  
	  @Autowired
	  private AuthorizationService authorizationServices;
	  
	  @Autowired
	  private AuthorizationService authorizationService1;
	  
	  /**
	   * Produces the signed URL that is returned to the client.
	   */
	  @Autowired
	  private SyncdownloadServiceImpl syncdownloadService;
	  
	  @Autowired 
	  ResourceSyncService resourceSyncService;
	  
	  @Autowired
	  AuditHistoryService auditHistoryService;
	  
	  @Autowired
	  SharedFileImageDao sharedFileImageDao;
	  
	  @RequestMapping(value = "/versions/{versionNumber}/clouds/{cloudName}/portal/download/files/", method = RequestMethod.GET)
	  public void downloadFileForPortal(@PathVariable("cloudName") String cloudName,HttpServletRequest request,HttpServletResponse httpResponse) 
	  {
	    CloudLicenseTo cl = this.licenseService.validateLicense(cloudName);
	    // checkLicense is also given the response, but a false result is always finished here with
	    // 404.
	    boolean checkLicense = checkLicense(cl, httpResponse);
	    if(!checkLicense)
	    {
	      httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
	      return;
	    }
	    
	    String token = request.getHeader("token");
	    String userName = request.getHeader("userName");
	    int cloudId = cl.getCloud().getCloudId();
	    
	    if (StringUtils.isNotEmpty(userName)) 
	    {
	      userName = decodeBase64UTFString(userName);
	    }
	   
	    String isShare = request.getHeader("isShare");
	    SharedFileImage fileImageElement = null;
	    // Share-link branch: all four key headers must be non-blank, and together they locate the
	    // share record for this cloud; no token is checked on this path.
	    if(!StringUtils.isEmpty(isShare) && isShare.equalsIgnoreCase("true"))
	    {
	      String key12 = request.getHeader("key12");
	      String key14 = request.getHeader("key14");
	      String key18 = request.getHeader("key18");
	      String key20 = request.getHeader("key20");
	      String passwordHash = request.getHeader("passwordHash");
	      if(StringUtils.isBlank(key12) || StringUtils.isBlank(key14) || StringUtils.isBlank(key18) || StringUtils.isBlank(key20))
	      {
	        httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
	        return;
	      }
	      fileImageElement = sharedFileImageDao.getSharedFileImage(cloudName, key12, key14, key18, key20);
	      if(null == fileImageElement)
	      {
	        httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
	        return;
	      } else 
	      {
	        // When the share record has a password hash, the supplied hash must equal it exactly;
	        // a share stored without a hash accepts any passwordHash header or none.
	        if(StringUtils.isEmpty(passwordHash) && !StringUtils.isEmpty(fileImageElement.getPasswordHash()))
	        {
	          httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
	          return;
	        }
	        if(!StringUtils.isEmpty(fileImageElement.getPasswordHash()) && !fileImageElement.getPasswordHash().equals(passwordHash))
	        {
	          httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
	          return;
	        }
	        
	      }
	      
	    } else 
	    {
	      authorizationServices.getTokenDetailsForToken(cloudId, cloudName, token).getUser();
	      // Non-share requests need a valid token; on failure the response was handed to
	      // performAuthorization, so this method only returns.
	      if (!performAuthorization(cl.getCloud().getCloudId(), cloudName, token,httpResponse,userName)) 
	      {
	        return;
	      }
	    }
	   
	    
	    String actionTypeHeader = request.getHeader("actiontype");
	    String backupID = request.getHeader("backupID");
	    String deviceUUID = request.getHeader("deviceUUID");

	    // fileCompletePath decides mini cloud membership, so it must be decoded before getMCName
	    // splits it.
	    String fileCompletePath = request.getHeader("fileCompletePath");
	    if(!StringUtils.isEmpty(fileCompletePath))
	    {
	      fileCompletePath = decodeBase64UTFString(request.getHeader("fileCompletePath"));
	    }
	    String gatewayName = request.getHeader("gatewayName");
	    String isFolderStr = request.getHeader("isFolder");
	    // The raw userName header is read again and decoded separately below; loginUserName is the
	    // name written to the audit and share history.
	    String loginUserName = request.getHeader("userName");
	    logger.debug(loginUserName+"...loginUserName.."+request.getHeader("userName"));
	    String revisionId = request.getHeader("attachmentId");
	    String accesskey = request.getHeader("accessKey");
	    String uniqueId = request.getHeader("userId");
	    String checkStatus = request.getHeader("checkStatus");
	    boolean isView = false;
	    String isDownloadFlag = request.getHeader("isDownload");
	    if(StringUtils.isEmpty(isDownloadFlag))
	    {
	      isDownloadFlag = request.getHeader("isDownload");
	    }
	    
	    String attachName = request.getHeader("attachName");
	    String moveToDownload = request.getHeader("moveToDownloads");
	    boolean moveToDownloads = false;
	    logger.debug("movetodownloads is ..."+moveToDownload);
	    if(!StringUtils.isEmpty(moveToDownload))
	    {
	      // Boolean.valueOf yields true only for a case-insensitive "true"; any other text leaves
	      // false.
	      moveToDownloads = Boolean.valueOf(moveToDownload);
	    }
	    
	    if (!StringUtils.isEmpty(loginUserName)) {
	      loginUserName = decodeBase64UTFString(loginUserName);
	    }
	    
	    if (!StringUtils.isEmpty(attachName)) 
	    {
	      attachName = decodeBase64UTFString(attachName);
	    }

	    if (!StringUtils.isEmpty(isDownloadFlag))
	    {
	     boolean isDownload = Boolean.parseBoolean(isDownloadFlag);
	      
	      if (!isDownload) {
	        isView = true;
	      }
	    }
	    
	    // The access-key check runs only when accessKey is sent, on both the share path and the
	    // token path, and every failure answers 451.
	    if(!StringUtils.isEmpty(accesskey)) {
	    	if(!StringUtils.isNotEmpty(uniqueId)) {
	    		logger.error("unique id not found....");
	    		httpResponse.setStatus(451);
	            return;
	    	}
	    	
	  	  	// userId may be a user name: when it resolves to a user, the OTP is looked up by that
	  	  	// user's email, otherwise by the raw header value.
	  	  	User u = userDao.getUserInfoByName(cloudId, uniqueId);
	  	  	if(u != null) {
	  	  		uniqueId = u.getEmailId();
	  	  	}
	  	  	
	    	OTPValidation otpValidation = authorizationService1.getOTPForUniqueId(cloudId, uniqueId);
	    	logger.debug("otp found:"+(otpValidation != null));
			if(otpValidation==null || !accesskey.equalsIgnoreCase(otpValidation.getToken())) {
				logger.error("access key validation not successfull..");
				httpResponse.setStatus(451);
				return;
			}
			
			//Invalidate OTP if the user tries to download the file more than 5 min after it was issued
			if(accesskey.equalsIgnoreCase(otpValidation.getToken())) {
				// Example: with an OTP modified at 1,000,000 ms, a request at 1,300,001 gives
				// 1,300,000 < 1,300,001 and is rejected, while one at exactly 1,300,000 still
				// passes.
				if((otpValidation.getModifiedTime() + TWO_MIN_IN_MILLI) < System.currentTimeMillis()) {
					logger.error("access key validation not successfull..");
					httpResponse.setStatus(451);
	                return;
				}
			}
	    }
	  
	    MiniCloud miniCloud = null;
	    User user = null;
	    String mcName = null;
	    String action = null;
	    int actionType = 0;

	    // Only the header value "view" (any case) records a view with action type 115; a missing
	    // or other value counts as a download, type 4.
	    if("view".equalsIgnoreCase(actionTypeHeader)) {
	    	logger.debug("actionTypeHeader:{}", actionTypeHeader);
	        action = "Viewed file ";
	        actionType = 115;
	    } else {
	    	logger.debug("actionTypeHeader:{}", actionTypeHeader);
	        action = "Downloaded file ";
	        actionType = 4;
	    }
	    
	    // At most one of miniCloud and user is looked up: the mini cloud when the path's first
	    // segment names one, else the user by the decoded userName header.
	    boolean isPathInsideMC = isPathInsideMC(cloudId, fileCompletePath);
	    if(isPathInsideMC) {
	    	mcName = SyncDownloadController.getMCName(fileCompletePath);
	    	miniCloud = syncFileDao.getMiniCloudByName(cloudId, mcName);
	    } else {
	    	user = userDao.getUserInfoByName(cloudId, userName);
	    }
	    
	    String url = null;
	    String fileName = null;
	    String filePath = null;
	    
	    // Get the BackupImage using objectId
	    BackUpImage bkpImage = resourceService.getSyncFileForId(cloudId, backupID, user, miniCloud);
	    if (bkpImage == null) {
	        logger.error("No BackupImage found for objectId: {}", backupID);
	        httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
	        return;
	    }
	    // a share link serves only the file it was made for
	    if (fileImageElement != null && !(Objects.equals(fileImageElement.getFileName(), bkpImage.getFileName())
	        && Objects.equals(fileImageElement.getDevicePath(), bkpImage.getDevicePath()))) {
	        httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
	        return;
	    }
	    
	    fileName = bkpImage.getFileName();
	    filePath = bkpImage.getDevicePath();

	    try{
	    	// Any exception from signing ends the request with 500 before any statistics are
	    	// saved.
	    	url = syncdownloadService.getsignedurl(cl.getCloud(), bkpImage);
	    	logger.debug("Generated signed URL: {}", url);
	    }catch (Exception e) {
	        logger.error("Error generating signed URL for {}: {}", fileName, e.getMessage(), e);
	        httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	        return;
	    }

	    if (StringUtils.isNotEmpty(url)) 
	    {
	        // Math.ceil rounds the size up, so 12.3 becomes 13; the overview then gets totalFiles
	        // 0, this size, failedFiles 0 and syncedFiles 1.
	        long fileSizeInKB = (long) Math.ceil( bkpImage.getSize());
	        resourceSyncService.saveSyncOverview(cloudId, 0l, fileSizeInKB, 0l, 1l);
	        // The audit entry is written only when checkStatus is absent, empty or "false"; the
	        // logged path is devicePath + "/" + fileName.
	        if (StringUtils.isEmpty(checkStatus) || checkStatus.equalsIgnoreCase("false")) {
	            auditHistoryService.saveStatisticToDatabase(cloudId, cl.getCloud().getCloudName(), action, loginUserName, filePath + "/" + fileName, "PORTAL", System.currentTimeMillis(), actionType, isPathInsideMC, mcName);
            }
	        // Share downloads also get a history row with the same action text, and the user name
	        // is set only if the header supplied one.
	        if(!StringUtils.isEmpty(isShare) && isShare.equalsIgnoreCase("true"))
	        {
	          SharedFileImageHistory sharedFileImageHistory = new SharedFileImageHistory();
	          sharedFileImageHistory.setDevicePath(filePath);
	          sharedFileImageHistory.setFileName(fileName);
	          sharedFileImageHistory.setAccessTimeStamp(System.currentTimeMillis());
	          sharedFileImageHistory.setAccessType(action);
	          sharedFileImageHistory.setCloudName(cloudName);
	          if(StringUtils.isNotEmpty(loginUserName))
	          {
	            sharedFileImageHistory.setUserName(loginUserName);
	          }
	          sharedFileImageDao.saveShareAH(sharedFileImageHistory);
	        }
	        httpResponse.setStatus(HttpServletResponse.SC_OK);
	        // The URL goes back in the signedUrl header; no body is written here.
	        httpResponse.setHeader("signedUrl", url);
	        
	    } else 
	    {
	        // An empty or null URL from signing answers 204, and no statistics are saved.
	        httpResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
	    }
}

	/**
	 * Returns true when the path's first segment equals, ignoring case, the name of any mini cloud
	 * in this cloud; an empty segment returns false without querying the mini clouds.
	 */
	public boolean isPathInsideMC(int cloudId, String path) {
		String mcNameFromPath = SyncDownloadController.getMCName(path);
		if(StringUtils.isEmpty(mcNameFromPath)) {
			return false;
		}
		List<MiniCloud> cloudElementList = syncFileDao.getAllMiniClouds(cloudId);
		boolean isPathInsideMC = false;
		for (MiniCloud miniCloudElement : cloudElementList) {
			if(mcNameFromPath.equalsIgnoreCase(miniCloudElement.getMiniCloudName())){
				isPathInsideMC = true;
				break;
			}
		}
		return isPathInsideMC;
	}
	
	/**
	 * Splits on "/" and returns element 1, so "/Team/a.txt" gives ["", "Team", "a.txt"] and
	 * "Team", while "Team/a.txt" gives "a.txt". A null path or one without "/" gives an empty
	 * string.
	 */
	private static String getMCName(String path){
		String[] list = path == null ? new String[0] : path.split("/");
		if(list != null && list.length < 2) {
			return "";
		} else {
			return list[1];
		}
	}

}
