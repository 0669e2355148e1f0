/*
 * Exposes HTTP endpoints that create, update, delete, read, export and reassign mini clouds inside
 * a licensed cloud, and that set which users may reach a mini cloud. Most handlers run the same
 * sequence. They validate the license for the cloud named in the path, take the canonical cloud
 * name and id from that license, decode the caller's userName header, authorize the token, and
 * check the caller's role. Only then do they call the access-control, resource-sync, user and
 * audit services. Outcomes are reported through the response status, successful writes are
 * recorded in audit history, and ownership changes also send notification mail.
 */
package com.zallavia.bluvault.sync.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.dto.ShareAndSearchDLTO;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.psc.service.UserAndDeviceStatisticService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class MinicloudController extends BaseController {

	private static Logger logger = LogManager.getLogger(MinicloudController.class);

	/**
	 * Supplies user lookups: a user's own mini cloud list, user details for ownership mail, and
	 * the list of admins who are copied on that mail.
	 */
	@Autowired
	private UserManagementService managementService;
	
	@Autowired
	private LicenseService licenseService;
	
	@Autowired
	private UserAndDeviceStatisticService userAndDeviceStatisticService;

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	/**
	 * Holds mini cloud records and their user access mappings; almost every handler reads or
	 * changes mini clouds through it.
	 */
	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;

	/**
	 * Keeps the file side of a mini cloud in step. On creation it registers the root folder entry
	 * and returns search index rows; on deletion it removes content and drops shares.
	 */
	@Autowired
	private ResourceSyncService resourceService;

	@Autowired
	private DeviceManagementService deviceManagementService;
	
	/**
	 * Receives one audit entry per successful write, tagged with a PCActionTypes value and a
	 * device label.
	 */
	@Autowired
	private AuditHistoryService auditHistoryService;
	@Autowired
	private CloudMailService cloudMailService;
	
	/**
	 * Log prefix used only by the EmptyResultDataAccessException branch of deleteMiniCloud.
	 */
	private static final String DATA_ACCESS_EXCEPTION = "EmptyResultDataAccessException";
	/**
	 * Message placed in the error element whenever an EmptyResultDataAccessException is mapped to
	 * 409 Conflict.
	 */
	private static final String USER_NOT_FOUND = "User not found.";
	private static final String EXCEPTION = "Exception";
	private static final String EXCEPTION_GETTING_MINICLOUDS = "Exception while getting miniclouds ";
	private static final String EXCEPTION_GETTING_ALL_MINICLOUDS = "Exception while getting all miniclouds ";
	
	/**
	 * Header read by create and update; its value decides whether the audit entry names the device
	 * as Mobile or Portal.
	 */
	private static final String IS_MOBILE = "isMobile";
	private static final String MOBILE = "Mobile";
	

	/**
	 * creating mini cloud
	 * 
	 * @param cloudName
	 * @param miniCloudElement
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/myclouds", method = RequestMethod.POST)
	public void createMiniCloud(@PathVariable("cloudName") String cloudName, @RequestBody MiniCloudElement miniCloudElement,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug("calling mini cloud...:");
		ModelAndView modelAndView = new ModelAndView();
		// An absent or empty contentType header selects the XML view name; any other value selects
		// the JSON view.
		String contentType = request.getHeader("contentType");
		String cloudNameTemp = cloudName;
		if (StringUtils.isEmpty(contentType)) {
			logger.debug("@@@ calling getChildrenForFolder XML_VIEW cloud/{cloudName}/myclouds ..." + contentType);
			modelAndView.setViewName("xmlview");
		} else {
			logger.debug("@@@ calling getChildrenForFolder JSON_VIEW cloud/{cloudName}/myclouds" + contentType);
			modelAndView.setViewName("jsonview");
		}
		// Starts empty and is passed into performAuthorization. The caller's name and admin flag
		// are read from it only after that call has returned true.
		User user = new User();
		try {
			// If checkLicense returns false the handler returns at once, leaving whatever status
			// checkLicense set.
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}
			// From here on the cloud name stored with the license is used instead of the path
			// text, so services and audit entries see the stored spelling.
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			// Creation has an extra restriction check that returns a numeric code, and the int
			// overload of checkLicense decides whether it passes. Update and delete do not run
			// this check.
			int code = deviceAndUserSecurityService.validateMiniCloudRestrictions(cloudId,cloudNameTemp,cl.getCloud());
			if (!checkLicense(code, response)) {
				return;
			}
			String token = request.getHeader("token");
			String userName1 = request.getHeader("userName");
			// The header carries Base64 text and is decoded only when non-empty, so a missing
			// header reaches performAuthorization as null.
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName1)) {
				userName1 = decodeBase64UTFString(userName1);
			}
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName1)) {
				return;
			}
			String userName = user.getUserName();
			String mobileHeader = request.getHeader(IS_MOBILE);
			logger.debug("@@@Mobile header flag  ... " + mobileHeader);
			// Boolean.parseBoolean is true only for the text true in any letter case; a missing
			// header or any other value counts as not mobile.
			boolean isMobile = Boolean.parseBoolean(mobileHeader);
			if (user.isAdmin()) {
				// The creation time is stamped from the server clock onto the request element
				// before the service stores it.
				miniCloudElement.setCreationTimeStamp(System.currentTimeMillis());
				MiniCloud miniCloudCreated = miniCloudAccessControlService.createMiniCloud(cloudId, userName, cloudNameTemp,
						miniCloudElement);
				// A null result means the service declined the creation. The handler answers 403
				// and writes neither a folder entry nor an audit record.
				if (miniCloudCreated == null) {
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				response.setStatus(HttpServletResponse.SC_OK);
				// Describes the new mini cloud as an existing folder named after it under a fixed
				// path. This is what the resource sync service registers, and it returns the
				// resulting search index rows.
				FileElement fileElement = new FileElement();
				fileElement.setExists(true);
				fileElement.setFileCompletePath("ZallaVia");
				fileElement.setFileName(miniCloudElement.getMiniCloudName());
				fileElement.setFolder(true);
				fileElement.setLastModifiedTimestamp(System.currentTimeMillis());
				List<SearchIndex> searchIndexs = resourceService.uploadMCResourceFile(cl.getCloud(), userName, fileElement,
						miniCloudCreated);
				String deviceName = "Portal";
				if (isMobile) {
					deviceName = MOBILE;
				}
				// Audit is written only when indexes came back. A null result still leaves the 200
				// set earlier, and an exception thrown by the upload replaces it through the catch
				// blocks.
				if (searchIndexs != null) {
					response.setStatus(HttpServletResponse.SC_OK);
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp,
							"created mini cloud", userName, fileElement.getFileName(), deviceName,
							System.currentTimeMillis(), PCActionTypes.CLOUD_CREATE.getActionTypeValue());
				}
			} else {
				// A valid token is not enough to create a mini cloud; non-admins get 401.
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			}
		} catch (EmptyResultDataAccessException e) {
			logger.trace("EmptyResultDataAccessException :" + e);
			logger.error("EmptyResultDataAccessException :" + e.getMessage());
			ErrorElement err = createErrorElement(null, USER_NOT_FOUND);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
		} catch (DataAccessException e) {
			logger.trace("DataAccessException :" + e);
			logger.error("DataAccessException :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("BaseException :" + e);
			logger.error("BaseException :" + e.getMessage());
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			logger.debug("Exception in minicloudcontroller : ",e);
			logger.trace("Exception :" + e);
			logger.error("Exception :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug(" END OF SAVE MINICLOUD ... ");
	}

	/**
	 * updating mini cloud
	 * 
	 * @param cloudName
	 * @param miniCloudElement
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/mcupdate", method = RequestMethod.PUT)
	public void edditCloudCredentials(@PathVariable("cloudName") String cloudName,
			@RequestBody MiniCloudElement miniCloudElement, HttpServletRequest request, HttpServletResponse response) {
		logger.debug("calling cloud/{cloudName}/mcupdate...:");
		ModelAndView modelAndView = new ModelAndView();
		String contentType = request.getHeader("contentType");
		String cloudNameTemp = cloudName;
		if (StringUtils.isEmpty(contentType)) {
			logger.debug("@@@ calling getChildrenForFolder XML_VIEW cloud/{cloudName}/myclouds ..." + contentType);
			modelAndView.setViewName("xmlview");
		} else {
			logger.debug("@@@ calling getChildrenForFolder JSON_VIEW cloud/{cloudName}/myclouds" + contentType);
			modelAndView.setViewName("jsonview");
		}
		User user = new User();
		try {
			// Only the license and the caller are checked before updating; there is no mini cloud
			// restriction check here.
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			
			String token = request.getHeader("token");
			String userName1 = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName1)) {
				userName1 = decodeBase64UTFString(userName1);
			}
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName1)) {
				return;
			}
			String userName = user.getUserName();
			String mobileHeader = request.getHeader(IS_MOBILE);
			logger.debug("@@@Mobile header flag  ... " + mobileHeader);
			boolean isMobile = Boolean.parseBoolean(mobileHeader);
			
			if (user.isAdmin()) {
				// Only admins may update, and the service applies the element under the caller's
				// name. If the service throws, the status and audit steps below are skipped and
				// the catch blocks set the status.
				miniCloudAccessControlService.updateMiniCloud(cloudId, miniCloudElement,userName);
				response.setStatus(HttpServletResponse.SC_OK);
				String deviceName = "Portal";
				if (isMobile) {
					deviceName = MOBILE;
				}
				response.setStatus(HttpServletResponse.SC_OK);
				// Uses the mini cloud update action and passes the element's name twice: once as
				// the audit target and once as the trailing mini cloud argument.
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp,
						"updated ownership of mini cloud", userName, miniCloudElement.getMiniCloudName(), deviceName , System.currentTimeMillis(), PCActionTypes.MINI_CLOUD_UPDATE.getActionTypeValue(),true,miniCloudElement.getMiniCloudName());

			} else {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			}

		} catch (EmptyResultDataAccessException e) {
			logger.trace("EmptyResultDataAccessException :" + e);
			logger.error("EmptyResultDataAccessException :" + e.getMessage());
			ErrorElement err = createErrorElement(null, USER_NOT_FOUND);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
		} catch (DataAccessException e) {
			logger.trace("DataAccessException :" + e);
			logger.error("DataAccessException :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("BaseException :" + e);
			logger.error("BaseException :" + e.getMessage());
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}  catch (Exception e) {
			logger.trace("Exception :" + e);
			logger.error("Exception :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug(" END OF update MINICLOUD ... ");
	}

	/**
	 * deleting mini cloud
	 * 
	 * @param cloudName
	 * @param miniCloudElement
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/myclouds/delete", method = RequestMethod.POST)
	public void deleteMiniCloud(@PathVariable("cloudName") String cloudName,
			@RequestBody MiniCloudElement miniCloudElement, HttpServletRequest request, HttpServletResponse response) {
		logger.debug(" BEFORE deleting minicloud ... ");
		User user = new User();
		String cloudNameTemp = cloudName;
		ModelAndView modelAndView = new ModelAndView();
		// Always the XML view name; this handler does not read the contentType header.
		modelAndView.setViewName("xmlview");
		// Declared before the try with zero and empty defaults so both stay in scope for the whole
		// method.
		int cloudId = 0;
		String userName = "";
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}			    
			cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName1 = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName1)) {
				userName1 = decodeBase64UTFString(userName1);
			}
			// Authorization here receives the cloud name from the path, because the license's
			// canonical name is only taken after this call.
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName1)) {
				return;
			}
			cloudNameTemp = cl.getCloud().getCloudName();
			userName = user.getUserName();
			if (user.isAdmin()) {
				logger.debug(" BEFORE deleting minicloud user.isAdmin() ... ");
				// Removes the mini cloud and its content. The returned bundle carries search index
				// rows plus shared file names and device paths, which the next two calls act on.
				ShareAndSearchDLTO shareAndSearchIndexes  = resourceService.deleteMiniCloudPermanently(cloudId, cloudNameTemp, miniCloudElement,"");
				// A null bundle gives 500 with no index, share or audit changes.
				if( shareAndSearchIndexes != null ) {
					// Search index rows returned by the deletion are written through
					// addSearchIndexToTable before the listed shares are dropped.
					addSearchIndexToTable(cl.getCloud(), shareAndSearchIndexes.getSearchIndexs());
					resourceService.unShareFileList(cloudNameTemp, shareAndSearchIndexes.getSharedFileNames(),shareAndSearchIndexes.getSharedDevicePaths());
					response.setStatus(HttpServletResponse.SC_OK);
					// The device label is always Portal here; this handler does not read the
					// isMobile header.
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp,
							"deleted mini cloud", userName, miniCloudElement.getMiniCloudName(),"Portal", System.currentTimeMillis(), PCActionTypes.CLOUD_DELETE.getActionTypeValue(),true,miniCloudElement.getMiniCloudName());
				}else {
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} else {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			}
		} catch (EmptyResultDataAccessException e) {
			ErrorElement err = createErrorElement(null, USER_NOT_FOUND);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			logger.trace(DATA_ACCESS_EXCEPTION + " :" + e);
			logger.error(DATA_ACCESS_EXCEPTION + " :" + e.getMessage());
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error("Exception while deleting minicloud " + e.getMessage());
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}  catch (Exception e) {
			logger.error(EXCEPTION, e);
			logger.error(EXCEPTION + " :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * getting mini cloud
	 * 
	 * @param cloudName
	 * @param mcName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/myclouds/{mcName}/", method = RequestMethod.GET)
	public ModelAndView getMiniCloud(@PathVariable("cloudName") String cloudName, @PathVariable("mcName") String mcName,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug(mcName + "....calling cloud/{cloudName}/myclouds/{mcName}/..." + request.getHeader("userEditProfile"));
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return null;
			}			    
			int cloudId = cl.getCloud().getCloudId();
			cloudNameTemp = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			User currentUser = new User();
			if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
				return null;
			}

			// Admins and read-only admins may read any mini cloud.
			boolean validAdmin = false;
			if (currentUser != null) {
				if (currentUser.isReadOnlyAdmin() || currentUser.isAdmin()) {
					validAdmin = true;
				}
			}
			MiniCloud miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
			// Other callers get 401 when the mini cloud exists and they do not own it. The owner
			// match ignores case, so owner JDOE and caller jdoe pass, and a null owner counts as
			// not owned. The check is skipped when the caller's name is empty.
			if (currentUser != null && !validAdmin && !StringUtils.isEmpty(currentUser.getUserName()) && miniCloud != null
					&& !(Objects.nonNull(miniCloud.getOwner()) && miniCloud.getOwner().equalsIgnoreCase(currentUser.getUserName()))) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return null;
			}
			MiniCloudElement element = new MiniCloudElement();
			// Commons BeanUtils takes the destination first and copies the same-named readable
			// properties from the domain object into the element.
			BeanUtils.copyProperties(element, miniCloud);
			modelAndView.addObject(element);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (EmptyResultDataAccessException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_GETTING_ALL_MINICLOUDS + e.getMessage());
			ErrorElement err = createErrorElement(null, USER_NOT_FOUND);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_GETTING_ALL_MINICLOUDS + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_GETTING_ALL_MINICLOUDS + e.getMessage());
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			logger.error(EXCEPTION_GETTING_ALL_MINICLOUDS + e.getMessage());
			modelAndView.addObject(createErrorElement(null, null));
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		return modelAndView;
	}

	/**
	 * getting mini clouds
	 * 
	 * @param cloudName
	 * @param userName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/myclouds/user/{userName}/", method = RequestMethod.GET)
	public ModelAndView getMiniClouds(@PathVariable("cloudName") String cloudName, @PathVariable("userName") String userName,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug("calling get mini cloud...:" + userName);
		ModelAndView modelAndView = new ModelAndView();
		String cloudNameTemp = cloudName;
		modelAndView.setViewName("xmlview");
		try {
			// A blank user name in the path is rejected before any lookup. The thrown
			// BaseException is turned into 400 below.
			if (!StringUtils.hasText(userName)) {
				throw new BaseException("Invalid Request.");
			}
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return null;
			}			    
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			// This overload takes the user name from the path and no User object, so the caller's
			// role is not examined in this handler.
			if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName)) {
				return null;
			}
			// Returns the mini cloud list carried by the user record, added to the model without
			// filtering.
			UserElement ue = managementService.getUserInfo(cloudId, cloudNameTemp, userName);
			MiniCloudElementList cloudElementList = ue.getMiniCloudElementList();
			modelAndView.addObject(cloudElementList);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (EmptyResultDataAccessException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_GETTING_MINICLOUDS + e.getMessage());
			ErrorElement err = createErrorElement(null, USER_NOT_FOUND);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_GETTING_MINICLOUDS + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_GETTING_MINICLOUDS + e.getMessage());
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} 
		return modelAndView;
	}

	/**
	 * getting all mini clouds
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/myclouds/all", method = RequestMethod.GET)
	public ModelAndView getAllMiniClouds(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("calling cloud/{cloudName}/myclouds/all..." + request.getHeader("userEditProfile"));
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String cloudNameTemp = cloudName;
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return null;
			}			    
			int cloudId = cl.getCloud().getCloudId();
			cloudNameTemp = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			User currentUser = new User();
			if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
				return null;
			}

			boolean validAdmin = false;
			if (currentUser != null) {
				if (currentUser.isReadOnlyAdmin() || currentUser.isAdmin()) {
					validAdmin = true;
				}
			}
			MiniCloudElementList cloudElementList = miniCloudAccessControlService.getAllMiniClouds(cloudId, cloudNameTemp);
			// Callers who are neither admin nor read-only admin see only mini clouds they own,
			// compared without case. Example: owners admin, JDOE and null with caller jdoe leave
			// one element. A null or empty list is returned without filtering.
			if(currentUser != null  && !validAdmin && !StringUtils.isEmpty(currentUser.getUserName()) && cloudElementList != null && !CollectionUtils.isEmpty(cloudElementList.getMiniClouds()) ) {
				List<MiniCloudElement> miniCloudList =  cloudElementList.getMiniClouds().stream().filter(
						miniCloud->{
							return Objects.nonNull(miniCloud.getOwner()) && miniCloud.getOwner().equalsIgnoreCase(currentUser.getUserName());
						}
						).collect(Collectors.toList());
				// The filtered list replaces the one inside the returned object, so the model
				// carries only owned entries.
				cloudElementList.setMiniClouds(miniCloudList);
			
			}
			modelAndView.addObject(cloudElementList);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (EmptyResultDataAccessException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_GETTING_ALL_MINICLOUDS + e.getMessage());
			ErrorElement err = createErrorElement(null, USER_NOT_FOUND);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
		} catch (DataAccessException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_GETTING_ALL_MINICLOUDS + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (BaseException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_GETTING_ALL_MINICLOUDS + e.getMessage());
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} 
		return modelAndView;
	}

	/**
	 * updating ownership for mini clouds
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/update/minicloud/", method = RequestMethod.POST)
	public void updateOwnershipForMC(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("calling update mini cloud...:");
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		User user = new User();
		String cloudNameTemp = cloudName;
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}			    
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			// This userName header is not Base64-decoded. The same value goes to
			// performAuthorization and is then used as the new owner.
			String userName = request.getHeader("userName");
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName)) {
				return;
			}
			String miniCloudName = request.getHeader("miniCloudName");			
			// A non-admin caller, an empty target user name or an empty mini cloud name gives 400.
			if (!user.isAdmin() || StringUtils.isEmpty(userName) || StringUtils.isEmpty(miniCloudName)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			if (user.isAdmin()) {
				MiniCloud miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, miniCloudName);
				// An unknown mini cloud ends the request without setting a status here.
				if (miniCloud == null) {
					return;
				}
				//get old and new user details for email purpose
				User oldMCUser  = managementService.getUserDetails(cloudId, "",miniCloud.getOwner());
				User newMCUser  = managementService.getUserDetails(cloudId, "", userName);
				
				miniCloudAccessControlService.updateOwnershipForMC(cloudId, userName, miniCloudName);
				
				// The audit target text pairs the mini cloud with the new owner, for example mc1
				// to jdoe.
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp,
						"updated ownership of mini cloud", user.getUserName(), (miniCloudName+" to "+userName), "Portal", System.currentTimeMillis(),
						PCActionTypes.MINI_CLOUD_UPDATE.getActionTypeValue(),true,miniCloud.getMiniCloudName());
				
				response.setStatus(HttpServletResponse.SC_OK);
				String action = "mc-change-ownership";
				// Sends two mails: the change notice to the new owner, then the revoke notice to
				// the previous owner. Each mail is also copied to active admins, so admins receive
				// both.
				sendEmailForMCOwnerShip(cl.getCloud(),miniCloudName,user,newMCUser,action);
				action = "mc-revoke-ownership";
				sendEmailForMCOwnerShip(cl.getCloud(), miniCloudName, user, oldMCUser, action);
			}

		} catch (Exception e) {
				logger.trace("Exception" + e);
				logger.error("Exception" + e.getMessage());
				ErrorElement err = createErrorElement(null, null);
				modelAndView.addObject(err);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug(" end of update minicloud ... ");
	}

	/**
	 * assigning access for mini clouds
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/assign/minicloud/users/", method = RequestMethod.POST)
	public void assignAccessForMC(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("calling assign mini cloud...:");
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		User user = new User();
		String cloudNameTemp = cloudName;
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}			    
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName1 = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName1)) {
				userName1 = decodeBase64UTFString(userName1);
			}
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName1)) {
				return;
			}
			// Comma-separated list of the users who should have access after the call. An empty or
			// missing value means everyone except the owner loses access.
			String userNames = request.getHeader("userNames");
			String miniCloudName = request.getHeader("miniCloudName");
			MiniCloud miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, miniCloudName);
			// Only the mini cloud's owner may change its access. This match is case-sensitive, and
			// a missing mini cloud leaves the flag false.
			boolean isLoggedInUserMCOwner = false;
			if( miniCloud != null ) {
			 isLoggedInUserMCOwner = user.getUserName().equals(miniCloud.getOwner());
			 logger.debug(miniCloud.getMiniCloudName()+" MC name  .....................  "+miniCloud.getOwner()+".... val ...."+isLoggedInUserMCOwner);
			}else {
				logger.debug(" Minicloud info .................  ");
			}
			
			// Callers who are not the owner, and requests without a mini cloud name, get 400.
			if(!isLoggedInUserMCOwner || StringUtils.isEmpty(miniCloudName)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			if( StringUtils.isEmpty(userNames) ) {
			// the users losing access, read before their mappings go
			List<User> existingUsers = miniCloudAccessControlService.getAllUserForMiniCloud(cloudId, cloudNameTemp, miniCloudName);
			// Every access row of the mini cloud is deleted, then a single row for the owner is
			// created.
			miniCloudAccessControlService.deleteUserAccessForMinicloud(cloudId,miniCloud.getId());
			// Create at least one access control mapping for owner
			List<String> list = new ArrayList<>();
			list.add(miniCloud.getOwner());
			miniCloudAccessControlService.createAccessControlMapping(cloudId, list, miniCloudName);
			for (User user2 : existingUsers) {
				// The caller is the owner at this point, so this condition keeps the owner out of
				// the revocation entries.
				if(!user2.getUserName().equalsIgnoreCase(user.getUserName()) ) {
					//revoke access for same user no action taken
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp,
							"revoked access of Minicloud", user.getUserName(), ("("+miniCloudName+") for "+user2.getUserName()), "Portal",  System.currentTimeMillis(),PCActionTypes.MINI_CLOUD_REVOKED.getActionTypeValue(),true,miniCloudName);
				}
			}
			response.setStatus(HttpServletResponse.SC_OK);
			return;
			}
			
			logger.debug(user.getUserName()+" user names .....................  "+userNames);
			List<String> list = new ArrayList<>();	
			
			// Names are split on commas only and spaces are kept, so jdoe and a space followed by
			// jdoe count as different users.
			list.addAll(Arrays.asList(userNames.split(",")));
			// avoiding duplicates by removing from set
			Set<String> removeSet = new HashSet<>(); 
			// Passing the names through a HashSet removes duplicates but also loses the request
			// order.
			removeSet.addAll(list);
			list.clear();
			list.addAll(removeSet);
			logger.debug(" total size .... "+list.size());
			// Starts as the requested names; each existing user is removed from it below, leaving
			// only newly assigned users.
			List<String> list1 = new ArrayList<>();
			list1.addAll(list);
			
			Set<String> existingUserNames = new HashSet<>();
			// Current mappings are read before createAccessControlMapping runs, so the audit loops
			// compare the request against the state before this call.
			List<User> existingUsers = miniCloudAccessControlService.getAllUserForMiniCloud(cloudId, cloudNameTemp, miniCloudName);
			for (User userObj : existingUsers) {
				// Null entries from the service are skipped rather than dereferenced.
				if(userObj == null ) {
					continue;
				}
				existingUserNames.add(userObj.getUserName()); 
				list1.remove(userObj.getUserName());
			}
			// existing users that lose access
			existingUserNames.removeAll(removeSet);
			// The caller is never audited as revoked. Example: with existing users owner, a and b,
			// caller owner and header a,c,c, the result is list {a, c}, list1 {c} and revoked {b}.
			// That produces one assigned entry for c and one revoked entry for b.
			existingUserNames.remove(user.getUserName());
			logger.debug(" removed user size .... "+list1.size());
			// The full deduplicated list, not just the new users, is passed to the service.
			miniCloudAccessControlService.createAccessControlMapping(cloudId, list, miniCloudName);
				
			for (String userName : list1) {
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp,
						"assigned minicloud", user.getUserName(), (miniCloudName+" to "+userName), "Portal", System.currentTimeMillis(), PCActionTypes.MINI_CLOUD_ASSIGN.getActionTypeValue(),true,miniCloudName);
			}
			for (String userName : existingUserNames) {
				auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp,
						"revoked access of Minicloud", user.getUserName(), ("("+miniCloudName+") for "+userName), "Portal",  System.currentTimeMillis(),PCActionTypes.MINI_CLOUD_REVOKED.getActionTypeValue(),true,miniCloudName);
			}
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.trace("Exception :" + e);
			logger.error("Exception :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug(" end of calling assign mini cloud... ");
	}

	/**
	 * Package-private yet still routed by Spring; the versionNumber path variable is not bound to
	 * any parameter.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/miniClouds/createExcel/", method = RequestMethod.POST)
	void createExcelForMiniclouds(@PathVariable("cloudName") String cloudName,HttpServletRequest request,
			HttpServletResponse response) {

			// Cloud id and Cloud are taken from the license result. The path cloud name, not the
			// license's, is used for authorization and for the mini cloud lookup below.
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			int cloudId = cl.getCloud().getCloudId();
			Cloud cloud = cl.getCloud();

			if(!checkLicense(cl, response)) {
				logger.debug("Invalid Cloud Name.....");
				return;
			}
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(userName)) {
				userName = decodeBase64UTFString(userName);
			}
			User currentUser = new User();
			if (!performAuthorization(cloudId, cloudName, token, currentUser, response, userName)) {
				return;
			}

		// Only the work after authorization is inside this try, so exceptions from the license and
		// authorization steps above are not caught here.
		try {
			MiniCloudElementList cloudElementList = miniCloudAccessControlService.getAllMiniClouds(cloudId, cloudName);
			// Here only isAdmin lifts the owner filter, so read-only admins get just their own
			// mini clouds, unlike in getAllMiniClouds.
			if(currentUser != null  && !currentUser.isAdmin() && !StringUtils.isEmpty(currentUser.getUserName()) && cloudElementList != null && !CollectionUtils.isEmpty(cloudElementList.getMiniClouds()) ) {
				List<MiniCloudElement> miniCloudList =  cloudElementList.getMiniClouds().stream().filter(
						miniCloud->{
							return Objects.nonNull(miniCloud.getOwner()) && miniCloud.getOwner().equalsIgnoreCase(currentUser.getUserName());
						}
						).collect(Collectors.toList());
				cloudElementList.setMiniClouds(miniCloudList);
			}
			// The service is handed the response together with the list; true gives 200 and false
			// gives 403.
			boolean isExcelCreated = miniCloudAccessControlService.createExcelForMiniClouds(cloudId,cloudElementList, cloud, response);
			if (isExcelCreated) {
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Builds one notification mail for a mini cloud ownership action and passes it, with the
	 * cloud, to the mail service. assignedToUser is both the first recipient and the subject of
	 * the action; adminUser appears only as the actor.
	 */
	private void sendEmailForMCOwnerShip(Cloud cloud, String mcName, User adminUser, User assignedToUser,String action) {
		EmailProps email = new EmailProps();
		email.setCloudName(cloud.getCloudName());
		int cloudId = cloud.getCloudId();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction(action);
		// the user the action is about is always notified
		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(assignedToUser.getUserName());
		emailRecipent.setEmail(assignedToUser.getEmailId());
		emailRecipents.add(emailRecipent);
		// active admins of the cloud are notified as well
		List<User> users =  managementService.getAllAdmins(cloudId, "");
		for (User user : users) {
			if (user.isActive() && !user.getUserName().equalsIgnoreCase(assignedToUser.getUserName()) ) {
				emailRecipent = new EmailRecipent();
				emailRecipent.setUserName(user.getUserName());
				emailRecipent.setEmail(user.getEmailId());
				emailRecipents.add(emailRecipent);
			}
		}
		// actionOn and userName both carry the target user's name, while action holds the string
		// supplied by the caller.
		email.setActionOn(assignedToUser.getUserName());
		email.setMcName(mcName); 
		email.setUserName(assignedToUser.getUserName());
		email.setActionBy(adminUser.getUserName());
		email.setRecipents(emailRecipents);
		cloudMailService.sendMail(cloud, email);
	}
	
}
