package com.zallavia.bluvault.backup.controller;
import com.zallavia.bluvault.backup.delegate.BackupDelegate;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.backup.to.BackupRequestTO;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class BackupController extends com.zallavia.bluvault.udc.controller.BaseController{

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

	/**
	 * Returns the backed up versions of a file. The filePath and fileName
	 * headers are base64 encoded and are decoded here.
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/files/version", method = RequestMethod.GET)
	public ModelAndView getVersions(
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		logger.debug("calling backup/files/version ...");
		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");
		if (StringUtils.isNotEmpty(devicePath)) {
		devicePath = decodeBase64UTFString(request.getHeader("filePath"));
		}
		if (StringUtils.isNotEmpty(fileName)) {
			fileName = decodeBase64UTFString(request.getHeader("fileName"));
		}	
		ObjectId deviceId = new ObjectId("54cbd580e4b03356fb13a6e4");
		try {
			if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			deviceId = new ObjectId(request.getHeader("deviceId"));
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			
			//get userName and Azure token from the header
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
			if(!getAuthToken(cloudName, cloudId, token, response, userName,azrToken))
			{
				return null;
			}

			logger.debug("calling backup/files/version before json view getVersions ..."
					+ deviceId
					+ "fileName" + fileName + "..path..." + devicePath);

			Device device = backupService.getDeviceById(cloudId, deviceId);
			
			logger.debug("calling backup/files/version before getVersions ...");
			List<BackupElement> backupElements = backupService.getVersions(
					cloudId, cloudName, fileName, devicePath, device,"");
			logger.debug("calling backup/files/version after getVersions ...");
			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("end of backup/files/version after getVersions ...");
			return modelAndView;
		} catch (BaseException baseException) {
			logger.trace("BaseException  :" + baseException);
			logger.error("BaseException  :" + baseException.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		} catch(Exception exception) {
			logger.trace("Exception  :" + exception);
			logger.error("Exception  :" + exception.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
	}
	
	/**
	 * Returns the backed up versions of a file for the agent. The filePath and
	 * fileName headers are decoded only when header-encoding is base64; the
	 * pointIntimeRestoreTimeStamp header is passed on when present.
	 * 
	 * @param pathCloudName
	 * @param request
	 * @param response
	 * @return the versions view, or null on error
	 */
	@RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/backup/agent/files/version", method = RequestMethod.GET)
	public ModelAndView getVersionsForAgent( 
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling backup/agent/files/version ...");
		
		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");
		
		response.setContentType("text/html; charset=UTF-8");
		String headerEncoding = request.getHeader("header-encoding");
		
		if (StringUtils.isNotEmpty(headerEncoding) && "base64".equalsIgnoreCase(headerEncoding) && StringUtils.isNotEmpty(devicePath)) {
			devicePath = decodeBase64UTFString(request.getHeader("filePath"));
		   logger.debug(devicePath+".................");
		}
		
		String serverModifiedTime="";
		if(!StringUtils.isEmpty(request.getHeader("pointIntimeRestoreTimeStamp"))) {
			serverModifiedTime=request.getHeader("pointIntimeRestoreTimeStamp");
		}
		
		logger.debug(".....serverModifiedTime...."+serverModifiedTime);
		
		if (StringUtils.isNotEmpty(headerEncoding) && "base64".equalsIgnoreCase(headerEncoding) && StringUtils.isNotEmpty(fileName)) {
			fileName = decodeBase64UTFString(request.getHeader("fileName"));
			logger.debug(fileName+".................");
		}
		try {
			if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			ObjectId deviceId = new ObjectId(request.getHeader("deviceId"));
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			
			//get userName and Azure token from the header
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
			if(!getAuthToken(cloudName, cloudId, token, response, userName,azrToken))
			{
				return null;
			}
			
			logger.debug("calling backup/agent/files/version before json view getVersions ..."
					+ deviceId
					+ "fileName" + fileName + "..path..." + devicePath);
			Device device = backupService.getDeviceById(cloudId, deviceId);
			logger.debug("calling backup/files/version before getVersions ...");
			List<BackupElement> backupElements = backupService.getVersions(
					cloudId, cloudName, fileName, devicePath, device,serverModifiedTime);
			logger.debug("calling backup/agent/files/version after getVersions ...");
			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("end of backup/agent/files/version after getVersions ...");
			return modelAndView;
		} catch (BaseException baseException) {
			logger.trace("BaseException  :" + baseException);
			logger.error("BaseException  :" + baseException.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		} catch(Exception exception) {
			logger.trace("Exception  :" + exception);
			logger.error("Exception  :" + exception.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
	}
	
	/**
	 * Returns the backed up versions of a file for the agent on the URL
	 * without a version number. The filePath and fileName headers are used
	 * as sent.
	 * 
	 * @param pathCloudName
	 * @param request
	 * @param response
	 * @return the versions view, or null on error
	 */
	@RequestMapping(value = "cloud/{cloudName}/backup/agent/files/version", method = RequestMethod.GET)
	public ModelAndView getVersionsForAgentforUPL( 
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling backup/agent/files/version ...");
		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");
		ObjectId deviceId = new ObjectId("54cbd580e4b03356fb13a6e4");
		try {
			if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			deviceId = new ObjectId(request.getHeader("deviceId"));
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;
			String serverModifiedTime="";
			if(!StringUtils.isEmpty(request.getHeader("pointIntimeRestoreTimeStamp"))) {
				serverModifiedTime=request.getHeader("pointIntimeRestoreTimeStamp");
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			
			//get userName and Azure token from the header
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
			if(!getAuthToken(cloudName, cloudId, token, response, userName,azrToken))
			{
				return null;
			}
			logger.debug("calling backup/agent/files/version before json view getVersions ..."
					+ deviceId
					+ "fileName" + fileName + "..path..." + devicePath);
			Device device = backupService.getDeviceById(cloudId, deviceId);
			logger.debug("calling backup/files/version before getVersions ...");
			List<BackupElement> backupElements = backupService.getVersions(
					cloudId, cloudName, fileName, devicePath, device,serverModifiedTime);
			logger.debug("calling backup/agent/files/version after getVersions ...");
			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("end of backup/agent/files/version after getVersions ...");
			return modelAndView;
		} catch (BaseException baseException) {
			logger.trace("BaseException  :" + baseException);
			logger.error("BaseException  :" + baseException.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		} catch(Exception exception) {
			logger.trace("Exception  :" + exception);
			logger.error("Exception  :" + exception.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
	}	

	/**
	 * Returns the backed up versions of a file for the portal. The filePath
	 * and fileName headers are used as sent. This end point is deprecated.
	 * 
	 * @param pathCloudName
	 * @param request
	 * @param response
	 * @return the versions view, or null on error
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/backup/portal/files/version", method = RequestMethod.GET)
	public ModelAndView getVersionsForPortal(
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {
		String cloudName = pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		logger.debug("calling backup/portal/files/version ...");
		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");
		ObjectId deviceId = new ObjectId("54cbd580e4b03356fb13a6e4");
		try {
			logger.debug("DEVICE ::::::::::: " + request.getHeader("deviceId"));
			if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			deviceId = new ObjectId(request.getHeader("deviceId"));
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			
			//get userName and Azure token from the header
			String userName = request.getHeader("userName");
			String azrToken = request.getHeader("azuretToken");
			
			if(!getAuthToken(cloudName, cloudId, token, response, userName,azrToken))
			{
				return null;
			}
			logger.debug("calling backup/portal/files/version before json view getVersions ..."
					+ deviceId
					+ "fileName" + fileName + "..path..." + devicePath);
			Device device = backupService.getDeviceById(cloudId, deviceId);
			logger.debug("calling backup/files/version before getVersions ...");
			List<BackupElement> backupElements = backupService.getVersions(
					cloudId, cloudName, fileName, devicePath, device,"");
			logger.debug("calling backup/portal/files/version after getVersions ...");
			BackupListElement backupListElement = new BackupListElement();
			backupListElement.setFileElementList(backupElements);
			modelAndView.addObject(backupListElement);
			response.setStatus(HttpServletResponse.SC_OK);
			logger.debug("end of backup/portal/files/version after getVersions ...");
			return modelAndView;
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
	}
	
	


	

	@RequestMapping(value = "cloud/{cloudName}/backup/files/info", method = RequestMethod.GET)
	public ModelAndView getBackUpFileInfo(
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {

		String cloudName = pathCloudName;

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.trace("calling backup/files/version ...");
		String devicePath = request.getHeader("filePath");
		String fileName = request.getHeader("fileName");
		ObjectId deviceId = new ObjectId("54cbd580e4b03356fb13a6e4");
		try {
			if (StringUtils.isEmpty(request.getHeader("deviceId"))) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			deviceId = new ObjectId(request.getHeader("deviceId"));
			if (StringUtils.isBlank(fileName) || StringUtils.isBlank(devicePath)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;

			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			
			//get userName from the header
			String userName = request.getHeader("userName");
			if (StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			if(!performAuthorization(cloudId, cloudName, token, response, userName))
			{
				return null;
			}
			
			AuthorizationTokens authorizationTokens=authorizationService1.getTokenDetailsForToken(cloudId, cloudName, token);
			if(!checkIfUserIsValid(authorizationTokens.getUser(),0,response))
			{
					return null;
			}

			Device device = backupService.getDeviceById(cloudId, deviceId);
			BackupElement backupElement = backupService.getBackUpImageInfo(
					cloudId, cloudName, fileName, devicePath, device);
			
			modelAndView.addObject(backupElement);

			response.setStatus(HttpServletResponse.SC_OK);
			return modelAndView;
		}
		catch (DataAccessException dataAccessException) {
			logger.trace("DataAccessException  :" + dataAccessException);
			logger.error("DataAccessException  :" + dataAccessException.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}catch (BaseException baseException) {
			logger.trace("BaseException  :" + baseException);
			logger.error("BaseException  :" + baseException.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		} 
	}
	
	@RequestMapping(value = "cloud/{cloudName}/backup/addfolder", method = RequestMethod.POST)
	public ModelAndView addFolderToBackup(@PathVariable("cloudName") String pathCloudName,
			@RequestBody BackupElement backupElement,
			HttpServletRequest request, HttpServletResponse response) {
		
		String cloudName = pathCloudName;
		logger.debug("calling /backup/addfolder ...");

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		
		String token = request.getHeader("token");
		
		//get userName from the header
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		
		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				logger.error(
						"INVALID CloudLicense CODE ...."
								+ cl.getCloudLicenseStatus());
				return null;
			}

			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();
			User user=new User();
			if(!performAuthorization(cloudId, cloudName, token, user, response, userName))
			{
				return null;
			}

			DeviceStatusTo code = deviceAndUserSecurityService
					.validateDeviceForBackup(cloudId, cloudName, token, cl.getCloud());
			if (!checkLicense(code.getStatus(), response)) {
				logger.error(
						"INVALID DEVICE CODE ...." + code.getStatus());
				return null;
			}
			if(!checkIfUserIsValid(user,0,response))
			{
				logger.error(
						"INVALID USER CODE ...." + code.getStatus());
					return null;
			}
			BackupRequestTO backupRequestTO=backupService.checkIfBaseFolderExists(cloudId,cloudName,code.getDevice(),backupElement);
			if(backupRequestTO.isConflict()) {
				response.setStatus(HttpServletResponse.SC_OK);
				modelAndView.addObject(backupRequestTO.getBackupElement());
			}
			else
			{
				response.setStatus(HttpServletResponse.SC_CREATED);
				modelAndView.addObject(backupRequestTO.getBackupElement());
			}
		}
		catch (DataAccessException dataAccessException) {
			logger.trace("DataAccessException  :" + dataAccessException);
			logger.error("DataAccessException  :" + dataAccessException.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}catch (BaseException baseException) {
			logger.trace("BaseException  :" + baseException);
			logger.error("BaseException  :" + baseException.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("errorMessage", baseException.getMessage());
			return null;
		}catch (Exception exception) {
			logger.trace("Exception  :" + exception);
			logger.error("Exception  :" + exception.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("errorMessage", exception.getMessage());
			}
		return modelAndView;
	}
	
	@RequestMapping(value = "cloud/{cloudName}/backup/roots", method = RequestMethod.GET)
	public ModelAndView getRootBackups(
			@PathVariable("cloudName") String pathCloudName,
			HttpServletRequest request, HttpServletResponse response) {

		String cloudName = pathCloudName;
		logger.trace("calling /backup/roots ...");

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String token = request.getHeader("token");
		
		//get userName from the header
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		
		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response))
				return null;

			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();
			

			DeviceStatusTo code = deviceAndUserSecurityService
					.validateDevice(cloudId, cloudName, token, cl.getCloud());
			if (!checkLicense(code.getStatus(), response)) {
				return null;
			}
			
			User user=new User();
			if(!performAuthorization(cloudId, cloudName, token, user, response, userName))
			{
				return null;
			}
			
			if(!checkIfUserIsValid(user,0,response))
				return null;

			// a null folder lists the root backups of the device
			BackupListElement backupElementList = backupDelegate
					.getChildrenByFolder(cloudId, cloudName, null, code
							.getDevice().getId());
			response.setStatus(HttpServletResponse.SC_OK);
			modelAndView.addObject(backupElementList);
			return modelAndView;
		} catch (DataAccessException dataAccessException) {
			logger.trace("DataAccessException  :" + dataAccessException);
			logger.error("DataAccessException  :" + dataAccessException.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}catch (BaseException baseException) {
			logger.trace("BaseException  :" + baseException);
			logger.error("BaseException  :" + baseException.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("errorMessage", baseException.getMessage());
			return null;
		}
	}

}
