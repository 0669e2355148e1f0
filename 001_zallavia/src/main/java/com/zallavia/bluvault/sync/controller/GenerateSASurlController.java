/*
 * Issues a signed URL for uploading one file to blob storage. The cloud's license is checked
 * first, then the request token is authorized. A request without an odItemId header gets fresh
 * device, item and batch ids. A request with one is refused with 409 when the DAO reports its
 * device/batch/item path as in use. The blob goes under deviceUUID/batchId with the item id as its
 * name, and those ids come back in response headers so the client can send them on a later
 * request.
 */
package com.zallavia.bluvault.sync.controller;

import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.sync.element.BluKryptElement;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class GenerateSASurlController extends BaseController {

	private static Logger logger = LogManager.getLogger(GenerateSASurlController.class);

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private BlobStorageHelper blobStorageHelper;

	@Autowired
	private AuthorizationService authorizationServices;

	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	/**
	 * Nothing is written to the body: the outcome is the status code plus the signedUrl, batchId,
	 * deviceUUID and odItemId headers on success.
	 */
	@RequestMapping(value = "/versions/{versionNumber}/clouds/{cloudName}/upload/url", method = RequestMethod.POST)
	public void getUrlForBrandingItems(@PathVariable(value = "versionNumber") String versionNumber,
			@PathVariable(value = "cloudName") String cloudName, @RequestBody BluKryptElement bluKryptElement,
			HttpServletRequest request, HttpServletResponse response) {

		logger.debug("generate upload url...");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			String uniqueId = null;
			if (!checkLicense(cl, response)) {
				// The status is set to 404 after checkLicense has run, so a failed license check
				// always ends with 404 here.
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String token = request.getHeader("token");
			String fileName = request.getHeader("file-name");
			String userName = request.getHeader("userName");
			String deviceUUID = request.getHeader("deviceUUID");
		 uniqueId = request.getHeader("odItemId");
			String batchId = request.getHeader("batchId");

			int cloudId = cl.getCloud().getCloudId();
			if (StringUtils.isNotEmpty(userName)) {
				// The userName header arrives Base64-encoded and is decoded before
				// performAuthorization sees it.
				userName = decodeBase64UTFString(userName);
			}
			// The token's user is looked up before authorization because its user name is needed
			// to derive the device id for new uploads.
			User currentUser = authorizationServices.getTokenDetailsForToken(cloudId, cloudName, token).getUser();
			if (!performAuthorization(cl.getCloud().getCloudId(), cloudName, token, response, userName)) {
				// No status is set on this path, so whatever performAuthorization left on the
				// response stands.
				return;
			}

			long filesize = bluKryptElement.getFileSize();
			logger.debug(".....filesize......." + filesize);

			if (StringUtils.isEmpty(uniqueId)) {
				// new upload: derive device and item ids and start a new batch
				deviceUUID = MD5Generator.generateMD5OfString(currentUser.getUserName() + deviceUUID);
				// The file-name header is also Base64. Since both ids are MD5 hashes, the same
				// user, device header and file name always give the same device and item ids.
				uniqueId = MD5Generator.generateMD5OfString(deviceUUID + decodeBase64UTFString(fileName));
				ObjectId id = new ObjectId();
				// Each new upload gets its own batch, a 24-character hex ObjectId string.
				batchId = id.toHexString();
			} else {
				logger.debug("existing file..............");
				// an existing item's blob may be written again only until a stored file holds it
				if (syncBackUpImageDAO.isFsPathInUse(cloudId, deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ batchId + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + uniqueId)) {
					response.setStatus(HttpServletResponse.SC_CONFLICT);
					return;
				}
			}
			// For example, device id d1 and batch b1 give the folder path d1, separator, b1, and
			// uniqueId becomes the blob name inside it.
			String path = deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
			
			String url = blobStorageHelper.uploadreportsToBlob(cl.getCloud(), uniqueId,
					ContainerNames.TYPE.SYNCUPLOAD.getProductType(), "" + path, true, filesize);

			// A null or empty URL from the helper is reported as 500 rather than returning empty
			// headers.
			if (!StringUtils.isEmpty(url)) {
				response.setStatus(HttpServletResponse.SC_OK);
				response.setHeader("signedUrl", url);
				response.setHeader("batchId", batchId);
				response.setHeader("deviceUUID", deviceUUID);
				response.setHeader("odItemId", uniqueId);
			} else {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}

		} catch (BaseException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("Error in generating upload url..." + e);
			logger.debug("Error in generating upload url..." + e.getMessage());
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("Error in generating upload url..." + e);
			logger.debug("Error in generating upload url..." + e.getMessage());
		}
	}

	

}
