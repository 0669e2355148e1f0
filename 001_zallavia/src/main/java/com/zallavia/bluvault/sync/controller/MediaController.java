/*
 * Serves media drive endpoints under /cloud/{cloudName} for validating sync lists, uploading,
 * inspecting, renaming, deleting and listing media files, and for reading or switching WebDAV
 * status. Each handler first resolves the cloud through LicenseService and stops as soon as
 * checkLicense rejects the result. Most handlers then authenticate the caller from request headers
 * with getAuthToken or performAuthorization, and write handlers also check the device before
 * handing the work to MediaService or MediaUploadService. Service calls use the cloud name and id
 * from the license record, not the path variable. A ParacloudMediaException supplies its own HTTP
 * status, and any other exception becomes 500.
 */
package com.zallavia.bluvault.sync.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.MediaElement;
import com.zallavia.paracloud.element.MediaListElement;
import com.zallavia.paracloud.element.MediaValidationElement;
import com.zallavia.paracloud.element.response.MediaListResponseElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pmm.delegate.MediaUploadService;
import com.zallavia.pmm.exception.ParacloudMediaException;
import com.zallavia.pmm.service.MediaService;
import com.zallavia.psc.service.UserAndDeviceStatisticService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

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
 * This Controller is used for the MediaDrive. It contains webService methods
 */

@Controller
public class MediaController extends BaseController {

	private static Logger logger = LogManager.getLogger(MediaController.class);

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private MediaService mediaService;

	@Autowired
	private MediaUploadService mediaUploadService;

	@Autowired
	private UserAndDeviceStatisticService userAndDeviceStatisticService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	@Autowired
	CloudConfigRegistry registry;

	/**
	 * Used as a response header by checkWebDavStatus and as a request header by
	 * changeWebDAVStatus.
	 */
	private static final String STATUS = "status";
	private static final String PARACLOUD_MEDIA_EXCEPTION = "ParacloudMediaException";
	/**
	 * Also serves as the assumed content type when a request sends none, which selects the XML
	 * view.
	 */
	private static final String APPLICATION_XML = "application/xml";
	/**
	 * Header name carrying the target file for the info, rename and delete endpoints.
	 */
	private static final String FILE_NAME = "fileName";

	/**
	 * Validates the media files sent by the client for the authenticated device
	 * and returns the validation result in a gzip view.
	 * 
	 * @param cloudName            cloud name.
	 * @param mediaSyncListElement parsed request body
	 * @param request
	 * @param response
	 * @return ModelAndView
	 */
	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/crawl/media", method = RequestMethod.POST)
	public ModelAndView validateMediaSync(@PathVariable("cloudName") String cloudName,
			@RequestBody MediaValidationElement mediaSyncListElement, HttpServletRequest request,
			HttpServletResponse response) {

		logger.trace("CrawlController . getDeltaDifference");
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		// Starts as the path value and is replaced by the licensed cloud's name before device
		// validation and the service call, while getAuthToken still receives the raw path value.
		String cloudNameTemp = cloudName;
		ModelAndView modelAndView = null;
		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		// Returning null leaves only what checkLicense wrote to the response, because no view is
		// rendered.
		if (!checkLicense(cl, response)) {
			return null;
		}

		int cloudId = cl.getCloud().getCloudId();
		// Header names are matched exactly, so clients must send this spelling.
		String azrToken = request.getHeader("azuretToken");

		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return null;
		}

		cloudNameTemp = cl.getCloud().getCloudName();
		// The returned DeviceStatusTo supplies both the status checked next and the device whose
		// UUID and record go to validateMediaFiles.
		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId, cloudNameTemp, token,
				cl.getCloud());
		if (!checkLicense(code.getStatus(), response)) {
			return null;
		}

		// On either exception modelAndView stays null, so the client gets no body and the status
		// plus errorMessage header carry the failure.
		try {
			MediaListResponseElement serverResponse = mediaService.validateMediaFiles(cloudId, cloudNameTemp,
					code.getDevice().getDeviceUUID(), mediaSyncListElement, false, code.getDevice());
			response.setStatus(HttpServletResponse.SC_OK);
			modelAndView = new ModelAndView();
			modelAndView.setViewName("gzipview");
			modelAndView.addObject(serverResponse);
		} catch (ParacloudMediaException e) {
			logger.trace("" + e);
			logger.error("Exception while validating media sync " + e.getMessage());
			// The media exception's own message and response code reach the client, while other
			// exceptions below expose toString() with status 500.
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
		} catch (Exception e) {
			logger.debug("Error in crawl getDeltaDifference " + e);
			response.setHeader("errorMessage", e.toString());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return modelAndView;
	}

	/**
	 * Uploads a media file or folder described by the request headers; for a
	 * file the content is read from the request body. The upload is recorded in
	 * the audit history.
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */

	@Deprecated
	@RequestMapping(value = "/cloud/{cloudName}/upload/media", method = RequestMethod.PUT)
	public void uploadMediaFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		MediaElement mediaFileElement = null;
		InputStream inputStream = null;
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String cloudNameTemp = cloudName;
		// Unlike the read endpoints, uploads go through the variant that also applies storage
		// restrictions.
		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			// The upload body is never read on this path, so the request is handed to
			// closeInputStreamIfExists before returning.
			closeInputStreamIfExists(request);
			return;
		}
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();

		String azrToken = request.getHeader("azuretToken");
		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return;
		}

		DeviceStatusTo code = deviceAndUserSecurityService.validateDevice(cloudId, cloudNameTemp, token,
				cl.getCloud());

		if (!checkLicense(code.getStatus(), response)) {
			closeInputStreamIfExists(request);
			return;
		}

		// Only reached once the license, token and device status all pass.
		if (!checkIfDeviceIsAttached(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), response)) {
			return;
		}

		try {

			mediaFileElement = new MediaElement();
			String headerEncoding = request.getHeader("header-encoding");
			// With header-encoding "base64" (any case), the four descriptive headers are decoded.
			// Any other value or no header leaves them as sent.
			if (headerEncoding != null && "base64".equalsIgnoreCase(headerEncoding)) {
				mediaFileElement.setFileName(decodeBase64UTFString(request.getHeader("file-name")));
				mediaFileElement.setFileCompletePath(decodeBase64UTFString(request.getHeader("file-path")));
				mediaFileElement.setMetaData(decodeBase64UTFString(request.getHeader("meta-data")));
				mediaFileElement.setExtension(decodeBase64UTFString(request.getHeader("extension")));
			} else {
				mediaFileElement.setFileName(request.getHeader("file-name"));
				mediaFileElement.setFileCompletePath(request.getHeader("file-path"));
				mediaFileElement.setMetaData(request.getHeader("meta-data"));
				mediaFileElement.setExtension(request.getHeader("extension"));
			}
			// Boolean.valueOf yields true only for "true" in any case, so a missing or misspelled
			// is-folder header uploads as a file.
			mediaFileElement.setFolder(Boolean.valueOf(request.getHeader("is-folder")));
			mediaFileElement.setMd5checksum(request.getHeader("fileMD5"));
			mediaFileElement.setSize(request.getHeader("file-size"));
			String fileModifiedTimestamp = request.getHeader("modified");
			// A missing or non-numeric modified header throws NumberFormatException, which the
			// generic catch turns into 500 with the exception message.
			mediaFileElement.setLastModifiedTimestamp(Long.valueOf(fileModifiedTimestamp));
			mediaFileElement.setMediaType(request.getHeader("media-type"));
			// 95% of the cloud disk space limit (in MB), in bytes
			long cloudSizeAllowedInBytes = ((long) (licenseService.getCloudDiskSpaceLimit(cloudNameTemp) * 1024L
					* 1024L * 0.95f));
			// With a disk space limit of 100, the cap above is about 100 × 1024 × 1024 × 0.95 ≈
			// 99,614,720 bytes. A folder is passed with a null stream, and only a file reads the
			// request body.
			if (mediaFileElement.isFolder()) {
				mediaUploadService.uploadFileAsMedia(cloudId, cloudNameTemp, cl.getCloud(), null, mediaFileElement, 0,
						cloudSizeAllowedInBytes, code.getDevice());

			} else {

				// The stream is kept in a local so the finally block can close it whatever the
				// upload outcome.
				inputStream = request.getInputStream();
				mediaUploadService.uploadFileAsMedia(cloudId, cloudNameTemp, cl.getCloud(), inputStream,
						mediaFileElement, 0, cloudSizeAllowedInBytes, code.getDevice());
			}
			// The status is set before the audit write, so if saving the statistic throws, the
			// generic catch overrides it with 500.
			response.setStatus(HttpServletResponse.SC_OK);

			// updating the audit history
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudNameTemp, "uploaded",
					code.getDevice().getUserName(), mediaFileElement.getFileName(), code.getDevice().getDeviceName(),
					System.currentTimeMillis(), PCActionTypes.FILE_UPLOAD.getActionTypeValue());

		} catch (ParacloudMediaException e) {
			logger.trace("" + e);
			logger.error("Exception while uploading media file " + e.getMessage());
			response.setHeader("errorMessage", e.getErrMsg());
			response.setStatus(e.getResponseCode());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while uploading media file " + e.getMessage());
			response.setHeader("errorMessage", e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Runs for every path that entered the try, closing the body stream and then flushing
			// and closing the response output. The early returns above skip it.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.debug("IOException ", e);
				}
			try {
				response.getOutputStream().flush();
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.debug("IOException ", e);
			}
		}
	}

	/**
	 * Uploads the media file described by the request body. If the license check
	 * fails, the file in the default upload path is deleted.
	 * 
	 * @param cloudName
	 * @param fileElement
	 * @param request
	 * @param response
	 */

	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/media/files/upload", method = RequestMethod.POST)
	public void uploadMediaResource(@PathVariable("cloudName") String cloudName, @RequestBody MediaElement fileElement,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		String applicationType = request.getContentType();
		String cloudNameTemp = cloudName;
		if (applicationType == null) {
			applicationType = APPLICATION_XML;
		}
		if (APPLICATION_XML.equalsIgnoreCase(applicationType)) {
			modelAndView.setViewName("xmlview");
		} else {
			modelAndView.setViewName("jsonview");
		}
		// Logged before any license check, so rejected calls also appear in the debug log.
		logger.debug("Calling upload for fileName: " + fileElement.getFileName() + " and the relative path: "
				+ fileElement.getFileCompletePath());

		CloudLicenseTo cl = licenseService.validateLicenseAndStorageRestrictions(cloudNameTemp);
		cloudNameTemp = cl.getCloud().getCloudName();
		if (!checkLicense(cl, response)) {
			// On license rejection, a file named by the body's fileName under the cloud's default
			// upload path is deleted before returning.
			String uploadPath = registry.get(cl.getCloud().getCloudId())
					.getPropertyFileValueDefaultUploadPath(cloudNameTemp);
			// Plain concatenation adds no separator, so uploadPath "/data/up" and fileName "a.jpg"
			// give "/data/upa.jpg", which isInsideFolder rejects and leaves in place.
			File f = new File(uploadPath + fileElement.getFileName());
			// Deletion happens only when the resolved file lies strictly below the upload folder,
			// so a fileName such as "../x" that climbs out is ignored.
			if (isInsideFolder(uploadPath, f) && f.exists()) {
				f.delete();
			}
			return;
		}
		// In this handler the attachment check runs before token authentication, unlike
		// uploadMediaFile.
		if (!checkIfDeviceIsAttached(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), response)) {
			return;
		}

		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		String azrToken = request.getHeader("azuretToken");

		if (!getAuthToken(cloudName, cloudId, token, response, userName, azrToken)) {
			return;
		}

		try {
			mediaService.uploadMediaFile(cloudId, cloudNameTemp, cl.getCloud(), fileElement);
		} catch (ParacloudMediaException e) {
			logger.debug(PARACLOUD_MEDIA_EXCEPTION, e);
			// These newer handlers use getErrorStatus, while the upload and sync handlers above
			// use getResponseCode, and no errorMessage header is set here.
			response.setStatus(e.getErrorStatus());
		} catch (Exception e) {
			logger.debug(PARACLOUD_MEDIA_EXCEPTION, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Resolves both paths canonically, so ".." segments and symbolic links are settled first, and
	 * returns true only for a strictly nested target. For example, base "/data/up" accepts
	 * "/data/up/a.jpg" but rejects "/data/up" itself, "/data/upload2/a.jpg" (Path.startsWith
	 * compares whole name elements) and "/data/up/../etc/a". A null folder path falls back to the
	 * working directory, and an IOException yields false.
	 */
	private static boolean isInsideFolder(String folderPath, File file) {
		try {
			File base = new File(folderPath == null ? "" : folderPath).getCanonicalFile();
			File target = file.getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			logger.debug("IOException ", e);
			return false;
		}
	}

	/**
	 * Get file information for a particular file name in a media drive
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "cloud/{cloudName}/media/files/info", method = RequestMethod.GET)
	public ModelAndView getMediaFileInfo(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		// The file name header is used as sent, while the userName header below is base64-decoded.
		String fileName = request.getHeader(FILE_NAME);
		String cloudNameTemp = cloudName;
		ModelAndView modelAndView = new ModelAndView();
		String applicationType = request.getContentType();
		if (applicationType == null) {
			applicationType = APPLICATION_XML;
		}
		// Only an exact, case-insensitive "application/xml" picks the XML view, so
		// "application/xml; charset=UTF-8" or "application/json" both get jsonview.
		if (APPLICATION_XML.equalsIgnoreCase(applicationType)) {
			modelAndView.setViewName("xmlview");
		} else {
			modelAndView.setViewName("jsonview");
		}
		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return null;
		}
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		// Decoding is skipped for a null or empty user name, which then goes to
		// performAuthorization unchanged.
		if (StringUtils.isNotEmpty(userName))
			userName = decodeBase64UTFString(userName);

		// Reads go through performAuthorization with no device validation or attachment check.
		if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName))
			return null;

		try {
			MediaElement mediaElement = mediaService.getElementForFile(cloudId, cloudNameTemp, fileName);
			modelAndView.addObject(mediaElement);
		} catch (ParacloudMediaException e) {
			logger.debug(PARACLOUD_MEDIA_EXCEPTION, e);
			response.setStatus(e.getErrorStatus());
			// Returning null after setting the status means the client gets only the status, with
			// no XML or JSON body.
			return null;
		} catch (Exception e) {
			logger.debug(PARACLOUD_MEDIA_EXCEPTION, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
		return modelAndView;
	}

	/**
	 * Rename a resource in media drive.
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/media/files/rename", method = RequestMethod.POST)
	public void renameResource(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String sourceFileName = request.getHeader(FILE_NAME);
		String cloudNameTemp = cloudName;
		// Both source and destination names are taken from headers without decoding.
		String destFileName = request.getHeader("destinationFileName");
		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return;
		}
		int cloudId = cl.getCloud().getCloudId();
		// The same User instance is given to performAuthorization, and its user name is then
		// passed to renameMediaFile as the acting user.
		User user = new User();
		cloudNameTemp = cl.getCloud().getCloudName();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName))
			userName = this.decodeBase64UTFString(userName);
		if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName))
			return;
		// Rename and delete also require an attached device before MediaService is called.
		if (!checkIfDeviceIsAttached(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), response))
			return;
		MediaElement mediaElement = new MediaElement();
		try {
			mediaElement.setFileName(sourceFileName);
			mediaService.renameMediaFile(cloudId, cloudNameTemp, cl.getCloud(), mediaElement, destFileName,
					user.getUserName());
		} catch (ParacloudMediaException e) {
			logger.debug(PARACLOUD_MEDIA_EXCEPTION, e);
			response.setStatus(e.getErrorStatus());
		} catch (Exception e) {
			logger.debug(PARACLOUD_MEDIA_EXCEPTION, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Delete a file from the media drive permanently.
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/media/files/delete", method = RequestMethod.DELETE)
	public void deleteResource(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String fileName = request.getHeader(FILE_NAME);
		String cloudNameTemp = cloudName;
		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return;
		}
		int cloudId = cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName))
			userName = this.decodeBase64UTFString(userName);
		cloudNameTemp = cl.getCloud().getCloudName();
		if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName))
			return;
		if (!checkIfDeviceIsAttached(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), response))
			return;

		// Only the file name is filled in, so deleteFilePermanently receives an otherwise empty
		// MediaElement.
		MediaElement fileElement = new MediaElement();
		fileElement.setFileName(fileName);

		try {
			mediaService.deleteFilePermanently(cloudId, cloudNameTemp, cl.getCloud(), fileElement);
		} catch (ParacloudMediaException e) {
			logger.debug(PARACLOUD_MEDIA_EXCEPTION, e);
			response.setStatus(e.getErrorStatus());
		} catch (Exception e) {
			logger.debug(PARACLOUD_MEDIA_EXCEPTION, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Get all media files of the media type given in the request header
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 * @return
	 */

	@RequestMapping(value = "cloud/{cloudName}/media/children", method = RequestMethod.GET)
	public ModelAndView getMediaList(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		String cloudNameTemp = cloudName;
		String applicationType = request.getContentType();
		if (applicationType == null) {
			applicationType = APPLICATION_XML;
		}
		if (APPLICATION_XML.equalsIgnoreCase(applicationType)) {
			modelAndView.setViewName("xmlview");
		} else {
			modelAndView.setViewName("jsonview");
		}
		// Passed straight to the service, and a missing header yields null.
		String mediaType = request.getHeader("mediaType");
		MediaListElement mediaListElement = new MediaListElement();
		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return null;
		}
		cloudNameTemp = cl.getCloud().getCloudName();
		int cloudId = cl.getCloud().getCloudId();
		String token = request.getHeader("token");
		String userName = request.getHeader("userName");
		if (StringUtils.isNotEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		if (!performAuthorization(cloudId, cloudNameTemp, token, response, userName)) {
			return null;
		}

		try {
			// The count is the size of the returned list as a string, for example "0" for an empty
			// list or "12" for twelve elements.
			List<MediaElement> mediaElements = mediaService.getAllMediaImagesBytype(cloudId, cloudNameTemp, mediaType);
			mediaListElement.setMediaFileElementList(mediaElements);
			mediaListElement.setTotalNoofFiles(String.valueOf(mediaElements.size()));
			modelAndView.addObject(mediaListElement);
			return modelAndView;
		} catch (ParacloudMediaException e) {
			logger.debug(PARACLOUD_MEDIA_EXCEPTION, e);
			response.setStatus(e.getErrorStatus());
		} catch (Exception e) {
			logger.debug(PARACLOUD_MEDIA_EXCEPTION, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// Reached only after an exception, and returns no view like the other failure paths.
		return null;
	}

	/**
	 * Checks the webdav status
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/media/webdav/status", method = RequestMethod.GET)
	public void checkWebDavStatus(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		String cloudNameTemp = cloudName;
		// Only the license is checked, and no token or device check is made before the status is
		// reported.
		CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
		if (!checkLicense(cl, response)) {
			return;
		}
		int cloudId = cl.getCloud().getCloudId();
		cloudNameTemp = cl.getCloud().getCloudName();

		try {
			// Either way the status is 200, and clients tell the states apart by the status header
			// ("on"/"off") or the body text ("enable"/"disable").
			if (mediaService.getWebDAVStatus(cloudId, cloudNameTemp)) {
				response.setStatus(HttpServletResponse.SC_OK);
				response.setHeader(STATUS, "on");
				response.getOutputStream().write("enable".getBytes());
				response.getOutputStream().flush();
			} else {
				response.setStatus(HttpServletResponse.SC_OK);
				response.setHeader(STATUS, "off");
				response.getOutputStream().write("disable".getBytes());
				response.getOutputStream().flush();
			}
		} catch (Exception ex) {
			logger.debug(PARACLOUD_MEDIA_EXCEPTION, ex);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Change the status of webdav API Enable or Disable
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/media/webdav/change", method = RequestMethod.GET)
	public void changeWebDAVStatus(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		User user = new User();
		logger.trace("calling /media/webdav/change ...");
		// Read from the STATUS request header, and it must be exactly "enable" or "disable".
		String status = request.getHeader(STATUS);
		String cloudNameTemp = cloudName;
		// Unlike the other endpoints, this user name is not base64-decoded, and it goes with the
		// password header to changeWebDAVStatus.
		String userName = request.getHeader("userName");
		String password = request.getHeader("password");

		try {

			// License validation sits inside the try here, so an exception from it becomes 500
			// instead of escaping the handler.
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response)) {
				return;
			}
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response, userName))
				return;

			// Only an administrator may switch the status, and everyone else gets 401 after
			// passing authorization.
			if (user.isAdmin()) {
				// The comparison is case-sensitive, so "Enable" or a missing header gives 400.
				if (!"enable".equals(status) && !"disable".equals(status)) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				// Any non-zero result from the service is reported as 500, and only zero gives
				// 200.
				if (mediaService.changeWebDAVStatus(cloudId, cloudNameTemp, userName, password,
						status) != 0) {
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} else {
					response.setStatus(HttpServletResponse.SC_OK);
				}
			} else {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			}

		} catch (Exception ex) {
			logger.debug(PARACLOUD_MEDIA_EXCEPTION, ex);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
