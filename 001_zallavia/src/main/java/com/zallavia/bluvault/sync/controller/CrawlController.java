/*
 * Serves the HTTP endpoints that let a device start a crawl and fetch the file-level delta between
 * its state and the cloud, either in one request or through a poll-based async flow. Every handler
 * runs the same gate first. It checks the license for the cloud name from the path, validates the
 * device with the token header, then runs authorization and user validation, returning early when
 * any check fails. The synchronous handlers call CrawlDelegateService and render its result
 * directly. The async pair start work under a random pollId, which getDeltaStatus and
 * getDeltaResult later read back from the pollId header.
 */
package com.zallavia.bluvault.sync.controller;

import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.paracloud.element.CrawlDeviceElement;
import com.zallavia.paracloud.element.CrawlDeviceElementList;
import com.zallavia.paracloud.element.MiniCloudCompleteElementList;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.paracloud.element.response.CrawlResponseAndMinicloudAccessListElement;
import com.zallavia.paracloud.element.response.CrawlResponseElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.rf.delegate.CrawlDelegateService;
import com.zallavia.rf.delegate.CrawlDelegateServiceAsync;
import com.zallavia.bluvault.backup.exception.ResourceFunnelException;
import com.zallavia.rf.to.CrawlResponseAndUpdatedSearchIndexTO;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring MVC controller; the license, device, authorization, user-check and Base64-decoding
 * helpers it calls are inherited from BaseController.
 */
@Controller
public class CrawlController extends BaseController {

	private static Logger logger = LogManager.getLogger(CrawlController.class);
	private static final String EXCEPTION = "Exception";
	private static final String ERROR_MESSAGE = "errorMessage";
	/**
	 * Prefix for debug logs of unexpected exceptions in every delta handler, sync and async alike.
	 */
	private static final String EXCEPTION_WHILE_CRAWL = "Error in crawl getDeltaDifference ";

	/**
	 * Synchronous delta service; the object its findDeltaDifference returns carries both the crawl
	 * response element and search index entries.
	 */
	@Autowired
	private CrawlDelegateService crawlDelegateService;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	/**
	 * Source of the mini cloud lists used here: all active ones for sync, the ones one user may
	 * access, and all mini clouds of a cloud.
	 */
	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;

	/**
	 * Async delta service keyed by pollId: it saves the crawl status, starts the work, and later
	 * answers status and result queries for that pollId.
	 */
	@Autowired
	private CrawlDelegateServiceAsync crawlDelegateServiceAsync;

	/**
	 * Returns, as the model of the view named xmlview, the mini clouds the user may access and
	 * those active for sync that the user may not. Any exception while building the lists becomes
	 * a 500 with a null view.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/crawl/initiate", method = RequestMethod.POST)
	public ModelAndView initiateCrawl(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("CrawlController . initiateCrawl");
		// Credentials come from headers: token for the device check, and userName, which is
		// Base64-decoded only when non-empty.
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName))
			userName = decodeBase64UTFString(userName);

		String cloudNameTemp = cloudName;

		// The cloud is looked up by the path name; after the check, the name held by the license's
		// cloud replaces it for the device check and the mini cloud lists.
		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return null;
		}

		int cloudId = cl.getCloud().getCloudId();
		cloudNameTemp = cl.getCloud().getCloudName();

		// The device status goes through the same checkLicense gate as the license. The returned
		// device object is what the delta handlers pass on to the delta services.
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId, cloudNameTemp,
				token, cl.getCloud());
		if (!checkLicense(code.getStatus(), response)) {
			return null;
		}

		// The User starts empty and is handed to performAuthorization; its userId is read
		// afterwards for the per-user mini cloud list. Every handler passes the constant 1 to
		// checkIfUserIsValid.
		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName))
			return null;

		if (!checkIfUserIsValid(user, 1, response)) {
			return null;
		}

		ModelAndView modelAndView = null;
		try {

			MiniCloudCompleteElementList completeElementList = getAllowedAndRestrictedAccess(cloudId, cloudNameTemp,
					code, user);
			response.setStatus(HttpServletResponse.SC_OK);
			modelAndView = new ModelAndView();
			modelAndView.setViewName("xmlview");
			modelAndView.addObject(completeElementList);
		} catch (Exception e) {
			logger.debug(EXCEPTION, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return modelAndView;
	}

	/**
	 * Splits the mini clouds into allowed and restricted by removing the user's list from the list
	 * of all active ones. Example: active {A, B, C} and user {A, C} gives allowed {A, C} and
	 * restricted {B}. Allowed is the user's list as returned, so a user entry that is not in the
	 * active list still shows as allowed. removeAll runs on the list object that getMiniClouds
	 * returned, and matching uses MiniCloudElement's own equality.
	 */
	private MiniCloudCompleteElementList getAllowedAndRestrictedAccess(int cloudId, String cloudName,
			DeviceStatusTo code, User user) {
		MiniCloudElementList completeAccessControls = miniCloudAccessControlService
				.getAllActiveMiniCloudsForSync(cloudId);
		MiniCloudElementList accessControls = miniCloudAccessControlService.getAllMiniCloudsForUser(cloudId, cloudName,
				user.getUserId());
		MiniCloudCompleteElementList completeElementList = new MiniCloudCompleteElementList();
		List<MiniCloudElement> restrictedAccessElemnentList = completeAccessControls.getMiniClouds();
		restrictedAccessElemnentList.removeAll(accessControls.getMiniClouds());
		List<MiniCloudElement> allowedAccessElemnentList = accessControls.getMiniClouds();

		MiniCloudElementList allowedMiniCloudElementList = new MiniCloudElementList();
		allowedMiniCloudElementList.setMiniClouds(allowedAccessElemnentList);

		MiniCloudElementList restrictedMiniCloudElementList = new MiniCloudElementList();
		restrictedMiniCloudElementList.setMiniClouds(restrictedAccessElemnentList);

		completeElementList.setUserMiniClouds(allowedMiniCloudElementList);
		completeElementList.setRestrictedMiniClouds(restrictedMiniCloudElementList);
		return completeElementList;
	}

	/**
	 * Computes the delta for one mini cloud synchronously and returns it through the view named
	 * gzipview. The mini cloud is named by the file-path header and identified by the
	 * multi-cloud-id header.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/crawl/delta", method = RequestMethod.POST)
	public ModelAndView getDeltaDifference(@PathVariable("cloudName") String cloudName,
			@RequestBody CrawlDeviceElement deviceCrawlElement, HttpServletRequest request,
			HttpServletResponse response) {
		String cloudNameTemp = cloudName;
		// Stays false here; the delta service is told this is a mobile call only by
		// getDeltaDifferenceForMobile.
		boolean isMobileDevice = false;
		logger.debug("CrawlController . getDeltaDifference");
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName))
			userName = decodeBase64UTFString(userName);
		String miniCloudName = request.getHeader("file-path");
		String miniCloudId = request.getHeader("multi-cloud-id");

		logger.debug("mini cloud id>>>>>>>>>>>" + miniCloudId);

		ModelAndView modelAndView = null;

		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return null;
		}
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId, cloudNameTemp,
				token, cl.getCloud());

		if (!checkLicense(code.getStatus(), response)) {
			return null;
		}

		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName))
			return null;
		if (!checkIfUserIsValid(user, 1, response)) {
			return null;
		}

		// check that the user may access the requested mini cloud
		MiniCloudElementList allowedMiniCloudElementList = miniCloudAccessControlService
				.getAllMiniCloudsForUser(cloudId, cloudNameTemp, user.getUserId());

		// The probe carries only the name, so whether contains finds it depends on
		// MiniCloudElement's equality. An id of "0" skips the check whatever the name, while a
		// missing multi-cloud-id header is null, not "0", so the check applies. Example: id "7"
		// with a name absent from the user's list gives 400 and no view.
		MiniCloudElement miniCloudElement = new MiniCloudElement();
		miniCloudElement.setMiniCloudName(miniCloudName);
		if (!"0".equalsIgnoreCase(miniCloudId) && !allowedMiniCloudElementList.getMiniClouds().contains(miniCloudElement)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		// The full mini cloud list of the cloud, not just the user's, is passed to the delta
		// service.
		MiniCloudElementList allMiniCloudElementList = miniCloudAccessControlService.getAllMiniClouds(cloudId,
				cloudNameTemp);

		try {

			CrawlResponseAndUpdatedSearchIndexTO crawlResponseAndUpdatedSearchIndexTO = crawlDelegateService
					.findDeltaDifference(cloudId, cloudNameTemp, cl.getCloud(), deviceCrawlElement, miniCloudName,
							miniCloudId, code.getDevice(), allMiniCloudElementList.getMiniClouds(), isMobileDevice);
			CrawlResponseElement serverResponse = crawlResponseAndUpdatedSearchIndexTO.getCrawlResponseElement();

			// Search index entries are stored before the status and view are set; an exception
			// here lands in the catch blocks and no view is returned.
			addSearchIndexToTable(cl.getCloud(), crawlResponseAndUpdatedSearchIndexTO.getSearchIndexs());

			response.setStatus(HttpServletResponse.SC_OK);
			modelAndView = new ModelAndView();
			modelAndView.setViewName("gzipview");
			modelAndView.addObject(serverResponse);

		} catch (ResourceFunnelException e) {
			logger.trace("" + e);
			logger.error("Exception while getting delta diffrence " + e.getMessage());
			// ResourceFunnelException brings its own message for the errorMessage header and its
			// own HTTP status; any other exception gets 500 with the exception's text in that
			// header.
			response.setHeader(ERROR_MESSAGE, e.getErrMsg());
			response.setStatus(e.getResponseCode());
		} catch (Exception e) {
			logger.debug(EXCEPTION_WHILE_CRAWL + e);
			response.setHeader(ERROR_MESSAGE, e.toString());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		return modelAndView;
	}

	/**
	 * Validates every requested mini cloud, then starts one background delta for the whole list
	 * and replies 202 at once with pollId and deltaStatus headers. A single disallowed entry
	 * rejects the entire request with 400 before any status is saved or work is started.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/crawl/delta/async", method = RequestMethod.POST)
	public void getDeltaDifferenceAsync(@PathVariable("cloudName") String cloudName,
			@RequestBody CrawlDeviceElementList crawlDeviceElementList, HttpServletRequest request,
			HttpServletResponse response) {
		String cloudNameTemp = cloudName;
		boolean isMobileDevice = false;
		logger.debug("CrawlController . getDeltaDifference Async");
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}

		ModelAndView modelAndView = null;

		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return;
		}
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId, cloudNameTemp,
				token, cl.getCloud());

		if (!checkLicense(code.getStatus(), response)) {
			return;
		}

		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
			return;
		}
		if (!checkIfUserIsValid(user, 1, response)) {
			return;
		}

		List<CrawlDeviceElement> crawlDeviceElements = crawlDeviceElementList.getCrawlDeviceElements();
		// The user's allowed list is fetched again for each element, and each entry's name and id
		// come from the body rather than from headers. An empty element list skips the loop and
		// still starts a crawl.
		for (CrawlDeviceElement crawlDeviceElement : crawlDeviceElements) {

			// check that the user may access the requested mini cloud
			MiniCloudElementList allowedMiniCloudElementList = miniCloudAccessControlService
					.getAllMiniCloudsForUser(cloudId, cloudNameTemp, user.getUserId());

			MiniCloudElement miniCloudElement = new MiniCloudElement();
			miniCloudElement.setMiniCloudName(crawlDeviceElement.getMiniCloudName());
			if (!"0".equalsIgnoreCase(crawlDeviceElement.getMiniCloudId())
					&& !allowedMiniCloudElementList.getMiniClouds().contains(miniCloudElement)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		}

		MiniCloudElementList allMiniCloudElementList = miniCloudAccessControlService.getAllMiniClouds(cloudId,
				cloudNameTemp);
		try {
			// A fresh random UUID per request; the client sends it back in the pollId header to
			// the status and result endpoints.
			String pollId = UUID.randomUUID().toString();
			logger.debug("Initial PollId : " + pollId);
			long crawlStatusTimestamp = System.currentTimeMillis();
			// The status is saved first, with the path cloudName and the current epoch millis,
			// under the same pollId that findDeltaDifferenceAsync then receives.
			crawlDelegateServiceAsync.saveCrawlStatus(cloudId, cloudName, pollId, crawlStatusTimestamp);
			crawlDelegateServiceAsync.findDeltaDifferenceAsync(cloudId, cloudNameTemp, cl.getCloud(),
					crawlDeviceElements, code.getDevice(), allMiniCloudElementList.getMiniClouds(), isMobileDevice,
					pollId);
			response.setHeader("pollId", pollId);
			response.addHeader("deltaStatus", "InProgress");
			// 202 with deltaStatus InProgress signals that the delta is still pending; this
			// handler writes no body, and the result is fetched later through getDeltaResult.
			response.setStatus(HttpServletResponse.SC_ACCEPTED);
		} catch (ResourceFunnelException e) {
			logger.trace("" + e);
			logger.error("Exception while getting delta diffrence " + e.getMessage());
			response.setHeader(ERROR_MESSAGE, e.getErrMsg());
			response.setStatus(e.getResponseCode());
		} catch (Exception e) {
			logger.debug(EXCEPTION_WHILE_CRAWL + e);
			response.setHeader(ERROR_MESSAGE, e.toString());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Runs the same checks, status save and async call as getDeltaDifferenceAsync on the same kind
	 * of body. It differs only in its endpoint path and log text.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/crawl/mc/delta/async", method = RequestMethod.POST)
	public void getMiniCloudDeltaAsync(@PathVariable("cloudName") String cloudName,
			@RequestBody CrawlDeviceElementList crawlDeviceElementList, HttpServletRequest request,
			HttpServletResponse response) {

		String cloudNameTemp = cloudName;
		logger.debug("CrawlController . Minicloud getDeltaDifference");
		boolean isMobileDevice = false;
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}

		ModelAndView modelAndView = null;

		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return;
		}
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId, cloudNameTemp,
				token, cl.getCloud());

		if (!checkLicense(code.getStatus(), response)) {
			return;
		}

		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
			return;
		}
		if (!checkIfUserIsValid(user, 1, response)) {
			return;
		}

		List<CrawlDeviceElement> crawlDeviceElements = crawlDeviceElementList.getCrawlDeviceElements();
		for (CrawlDeviceElement crawlDeviceElement : crawlDeviceElements) {

			// check that the user may access the requested mini cloud
			MiniCloudElementList allowedMiniCloudElementList = miniCloudAccessControlService
					.getAllMiniCloudsForUser(cloudId, cloudNameTemp, user.getUserId());

			MiniCloudElement miniCloudElement = new MiniCloudElement();
			miniCloudElement.setMiniCloudName(crawlDeviceElement.getMiniCloudName());
			if (!"0".equalsIgnoreCase(crawlDeviceElement.getMiniCloudId())
					&& !allowedMiniCloudElementList.getMiniClouds().contains(miniCloudElement)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		}

		MiniCloudElementList allMiniCloudElementList = miniCloudAccessControlService.getAllMiniClouds(cloudId,
				cloudNameTemp);
		try {
			String pollId = UUID.randomUUID().toString();
			logger.debug("Initial PollId : " + pollId);
			long crawlStatusTimestamp = System.currentTimeMillis();
			crawlDelegateServiceAsync.saveCrawlStatus(cloudId, cloudName, pollId, crawlStatusTimestamp);
			crawlDelegateServiceAsync.findDeltaDifferenceAsync(cloudId, cloudNameTemp, cl.getCloud(),
					crawlDeviceElements, code.getDevice(), allMiniCloudElementList.getMiniClouds(), isMobileDevice,
					pollId);
			response.setHeader("pollId", pollId);
			response.addHeader("deltaStatus", "InProgress");
			response.setStatus(HttpServletResponse.SC_ACCEPTED);

		} catch (ResourceFunnelException e) {
			logger.trace("" + e);
			logger.error("Exception while getting minicloud children " + e.getMessage());
			response.setHeader(ERROR_MESSAGE, e.getErrMsg());
			response.setStatus(e.getResponseCode());
		} catch (Exception e) {
			logger.debug(EXCEPTION_WHILE_CRAWL + e);
			response.setHeader(ERROR_MESSAGE, e.toString());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug("end of CrawlController . Minicloud getDeltaDifference");
	}

	/**
	 * Reports the async crawl state for the pollId header as a deltaStatus response header with
	 * 200, and any exception gives 500 without that header. Unlike the delta handlers, it passes
	 * the path cloudName unchanged to device validation and the status lookup.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/crawl/delta/status", method = RequestMethod.GET)
	public void getDeltaStatus(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		logger.debug("Getting the delta status");
		String pollId = request.getHeader("pollId");
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}

		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response)) {
			return;
		}

		int cloudId = cl.getCloud().getCloudId();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId, cloudName, token,
				cl.getCloud());
		if (!checkLicense(code.getStatus(), response)) {
			return;
		}

		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
			return;
		}

		if (!checkIfUserIsValid(user, 1, response)) {
			return;
		}

		try {
			// The status string is whatever the async service returns for this pollId and is
			// copied verbatim into the header.
			String status = crawlDelegateServiceAsync.getDeltaStatus(cloudId, cloudName, pollId);
			logger.debug("Delta status : " + status);
			response.setHeader("deltaStatus", status);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.error("Exception occurred while getting the delta status : " + e.getMessage());
			logger.error("Exception stacktrace : ", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Fetches the async delta for the pollId header, stores its search index entries and returns
	 * the crawl response through gzipview, the same way the synchronous handlers do.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/crawl/delta/result", method = RequestMethod.GET)
	public ModelAndView getDeltaResult(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("Getting the delta result");
		String pollId = request.getHeader("pollId");
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}

		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response)) {
			return null;
		}

		int cloudId = cl.getCloud().getCloudId();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId, cloudName, token,
				cl.getCloud());
		if (!checkLicense(code.getStatus(), response)) {
			return null;
		}

		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName)) {
			return null;
		}

		if (!checkIfUserIsValid(user, 1, response)) {
			return null;
		}

		ModelAndView modelAndView = null;
		try {
			CrawlResponseAndUpdatedSearchIndexTO crawlResponseAndUpdatedSearchIndexTO = crawlDelegateServiceAsync
					.getDeltaResult(cloudId, cloudName, pollId);
			// A null result gets 500 with no view, the same outcome as an exception.
			if (crawlResponseAndUpdatedSearchIndexTO != null) {
				CrawlResponseElement serverResponse = crawlResponseAndUpdatedSearchIndexTO.getCrawlResponseElement();

				addSearchIndexToTable(cl.getCloud(), crawlResponseAndUpdatedSearchIndexTO.getSearchIndexs());

				response.setStatus(HttpServletResponse.SC_OK);
				modelAndView = new ModelAndView();
				modelAndView.setViewName("gzipview");
				modelAndView.addObject(serverResponse);
			} else {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} catch (Exception e) {
			logger.error("Exception occurred while getting the delta status : " + e.getMessage());
			logger.error("Exception stacktrace : ", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return modelAndView;
	}

	/**
	 * Follows the same steps as getDeltaDifference. The mini cloud comes from the file-path and
	 * multi-cloud-id headers and is checked against the user's list unless the id is "0", and the
	 * result goes out through gzipview. Only the log text differs.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/crawl/mc/delta", method = RequestMethod.POST)
	public ModelAndView getMiniCloudChildren(@PathVariable("cloudName") String cloudName,
			@RequestBody CrawlDeviceElement deviceCrawlElement, HttpServletRequest request,
			HttpServletResponse response) {

		String cloudNameTemp = cloudName;
		logger.debug("CrawlController . Minicloud getDeltaDifference");
		boolean isMobileDevice = false;
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		String miniCloudName = request.getHeader("file-path");

		String miniCloudId = request.getHeader("multi-cloud-id");
		logger.debug("mini cloud id>>>>>>>>>>>" + miniCloudId);

		ModelAndView modelAndView = null;

		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return null;
		}
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId, cloudNameTemp,
				token, cl.getCloud());
		if (!checkLicense(code.getStatus(), response)) {
			return null;
		}

		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName))
			return null;
		if (!checkIfUserIsValid(user, 1, response)) {
			return null;
		}

		// check that the user may access the requested mini cloud
		MiniCloudElementList allowedMiniCloudElementList = miniCloudAccessControlService
				.getAllMiniCloudsForUser(cloudId, cloudNameTemp, user.getUserId());

		MiniCloudElement miniCloudElement = new MiniCloudElement();
		miniCloudElement.setMiniCloudName(miniCloudName);
		// Same access rule as the other single mini cloud handler: id "0" bypasses it, and any
		// other id needs the named mini cloud in the user's list, or the reply is 400.
		if (!"0".equalsIgnoreCase(miniCloudId) && !allowedMiniCloudElementList.getMiniClouds().contains(miniCloudElement)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		MiniCloudElementList allMiniCloudElementList = miniCloudAccessControlService.getAllMiniClouds(cloudId,
				cloudNameTemp);

		try {

			CrawlResponseAndUpdatedSearchIndexTO crawlResponseAndUpdatedSearchIndexTO = crawlDelegateService
					.findDeltaDifference(cloudId, cloudNameTemp, cl.getCloud(), deviceCrawlElement, miniCloudName,
							miniCloudId, code.getDevice(), allMiniCloudElementList.getMiniClouds(), isMobileDevice);
			CrawlResponseElement serverResponse = crawlResponseAndUpdatedSearchIndexTO.getCrawlResponseElement();

			addSearchIndexToTable(cl.getCloud(), crawlResponseAndUpdatedSearchIndexTO.getSearchIndexs());

			response.setStatus(HttpServletResponse.SC_OK);
			modelAndView = new ModelAndView();
			modelAndView.setViewName("gzipview");
			modelAndView.addObject(serverResponse);

		} catch (ResourceFunnelException e) {
			logger.trace("" + e);
			logger.error("Exception while getting minicloud children " + e.getMessage());
			response.setHeader(ERROR_MESSAGE, e.getErrMsg());
			response.setStatus(e.getResponseCode());
		} catch (Exception e) {
			logger.debug(EXCEPTION_WHILE_CRAWL + e);
			response.setHeader(ERROR_MESSAGE, e.toString());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug("end of CrawlController . Minicloud getDeltaDifference");
		return modelAndView;
	}

	/* Mobile end point getDeltaDifference */

	@RequestMapping(value = "/cloud/{cloudName}/mobile/crawl/delta", method = RequestMethod.POST)
	public ModelAndView getDeltaDifferenceForMobile(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		// Builds the crawl element from timestamp headers instead of a request body and runs the
		// synchronous delta once for each allowed mini cloud plus an added entry with id "0". It
		// merges their four file lists into one response and returns it, together with the allowed
		// and restricted split, through the view named jsonview.
		String cloudNameTemp = cloudName;
		logger.debug("CrawlController . getDeltaDifference");
		// Passed as true to every findDeltaDifference call below.
		boolean isMobileDevice = true;
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName))
			userName = decodeBase64UTFString(userName);

		// Timestamps stay as the raw header strings and are copied into the crawl element without
		// parsing.
		String lastSuccessfulCrawlTimeStamp = request.getHeader("lastSuccessCrawl");
		String currentCrawlTimeStamp = request.getHeader("currentCrawl");

		
		// Accumulator for the merged deleted, download, not-to-add and rename lists of all mini
		// clouds processed in the loop.
		CrawlResponseElement serverResponse = new CrawlResponseElement();

		// For multiple objects in response
		CrawlDeviceElement deviceCrawlElement = new CrawlDeviceElement();
		CrawlResponseAndMinicloudAccessListElement crawlResponseAndMinicloudAccessListElement = new CrawlResponseAndMinicloudAccessListElement();
	
		// Both timestamps are required; an empty or missing one gets 400 before any license or
		// device work.
		if (StringUtils.isEmpty(currentCrawlTimeStamp) || StringUtils.isEmpty(lastSuccessfulCrawlTimeStamp)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return null;
		}

		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId, cloudNameTemp,
				token, cl.getCloud());
		if (!checkLicense(code.getStatus(), response)) {
			return null;
		}

		User user = new User();
		if (!performAuthorization(cloudId, cloudName, token, user, response, userName))
			return null;
		if (!checkIfUserIsValid(user, 1, response)) {
			return null;
		}

		// Every iteration of the loop below reuses this single element with these two timestamps.
		deviceCrawlElement.setCurrentCrawlTimestamp(currentCrawlTimeStamp);
		deviceCrawlElement.setLastsuccessfulCrawlTimeStamp(lastSuccessfulCrawlTimeStamp);

		// get all minicloud details

		MiniCloudCompleteElementList completeElementList = getAllowedAndRestrictedAccess(cloudId, cloudNameTemp, code,
				user);

		// A separate fetch of the user's list, which is then extended with a fixed entry so the
		// loop covers it too; the split computed just above was built before this entry is added.
		MiniCloudElementList allowedMiniCloudElementList = miniCloudAccessControlService
				.getAllMiniCloudsForUser(cloudId, cloudNameTemp, user.getUserId());

		MiniCloudElement miniCloudElement = new MiniCloudElement();
		miniCloudElement.setMiniCloudName("ZallaVia");
		// Id "0" is the value the other handlers exempt from the access check, and it is passed
		// here as the mini cloud id for that extra iteration.
		miniCloudElement.setId("0");
		allowedMiniCloudElementList.getMiniClouds().add(miniCloudElement);

		MiniCloudElementList allMiniCloudElementList = miniCloudAccessControlService.getAllMiniClouds(cloudId,
				cloudNameTemp);

		// Each mini cloud runs in its own try, so a failure is logged, its message and status are
		// set on the response, and the loop goes on. The status set last remains. Example: with
		// three mini clouds where the second throws, the response ends at 200, holds the lists of
		// the first and third, and keeps the errorMessage header set by the second.
		for (MiniCloudElement cloudElement : allowedMiniCloudElementList.getMiniClouds()) {
			try {

				CrawlResponseAndUpdatedSearchIndexTO crawlResponseAndUpdatedSearchIndexTO = crawlDelegateService
						.findDeltaDifference(cloudId, cloudNameTemp, cl.getCloud(), deviceCrawlElement,
								cloudElement.getMiniCloudName(), cloudElement.getId(), code.getDevice(),
								allMiniCloudElementList.getMiniClouds(), isMobileDevice);
				CrawlResponseElement responseElement = crawlResponseAndUpdatedSearchIndexTO.getCrawlResponseElement();

				addSearchIndexToTable(cl.getCloud(), crawlResponseAndUpdatedSearchIndexTO.getSearchIndexs());

				// Appends rather than replaces, so entries from all mini clouds accumulate in
				// order, and duplicates across mini clouds are kept.
				serverResponse.getDeletedFileList().getFileElementList()
						.addAll(responseElement.getDeletedFileList().getFileElementList());
				serverResponse.getDownloadFileList().getFileElementList()
						.addAll(responseElement.getDownloadFileList().getFileElementList());
				serverResponse.getFilesNotToAddList().getFileElementList()
						.addAll(responseElement.getFilesNotToAddList().getFileElementList());
				serverResponse.getRenameList().getFileElementList()
						.addAll(responseElement.getRenameList().getFileElementList());
				response.setStatus(HttpServletResponse.SC_OK);

			} catch (ResourceFunnelException e) {
				logger.trace("ResourceFunnelException" + e);
				logger.error("ResourceFunnelException" + e.getMessage());
				response.setHeader(ERROR_MESSAGE, e.getErrMsg());
				response.setStatus(e.getResponseCode());
			} catch (Exception e) {
				logger.trace("Exception" + e);
				logger.error("Exception" + e.getMessage());
				logger.debug(EXCEPTION_WHILE_CRAWL + e);
				response.setHeader(ERROR_MESSAGE, e.toString());
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}

		// The view is built even when every iteration failed, carrying whatever lists were merged
		// and whatever status was set last.
		crawlResponseAndMinicloudAccessListElement.setCrawlRspElement(serverResponse);
		crawlResponseAndMinicloudAccessListElement.setMinicloudlist(completeElementList);

		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		modelAndView.addObject(crawlResponseAndMinicloudAccessListElement);

		return modelAndView;
	}

}
