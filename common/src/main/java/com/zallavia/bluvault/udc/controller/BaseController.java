package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.response.ResponseMetadataElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.rf.service.SearchService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public abstract class BaseController extends com.zallavia.bluvault.backup.controller.BaseController {

  private static Logger logger = LogManager.getLogger(BaseController.class);

  @Autowired
  private MiniCloudAccessControlService miniCloudAccessControlService;

  @Autowired
  private SearchService searchService;

  public void setErrorElement(ErrorElement errorElement) {
    this.errorElement = errorElement;
  }

  /**
   * 
   * Sets the error element with error code and message
   * 
   * @param errorCode
   * @param message
   * @return ErrorElement
   */
  public ErrorElement createErrorElement(String errorCode, String message) {
    if (StringUtils.hasText(message))
      errorElement.setMessage(message);
    else
      errorElement.setMessage("Invalid Request.");
    if (StringUtils.hasText(errorCode))
      errorElement.setResponseCode(errorCode);
    else
      errorElement.setResponseCode(String.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
    return errorElement;
  }

  public ErrorElement createErrorElement() {
    errorElement.setMessage("Invalid Request.");
    errorElement.setResponseCode(String.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
    return errorElement;
  }

  /**
   * Validates the cloud license and sets the response status codes accordingly.
   * 
   * @param cloudLicense
   * @param response
   */
  public boolean checkLicense(CloudLicenseTo cloudLicense, HttpServletResponse response) {
    if (cloudLicense == null) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return false;
    }
    return checkLicense(cloudLicense.getCloudLicenseStatus(), response);
  }

  /**
   * Maps a licence (or device) status code to the HTTP status the clients expect.
   */
  public boolean checkLicense(int code, HttpServletResponse response) {
    // License status codes are mapped to the HTTP statuses the clients expect
    switch (code) {
      case 1500:
        return true;
      case 1501:
        response.setStatus(416);
        return false;
      case 1502:
        response.setStatus(418);
        return false;
      case 1503:
        response.setStatus(417);
        return false;
      case 1504:
        response.setStatus(419);
        return false;
      case 1509:
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return false;
      case 1520:
        response.setStatus(420);
        return false;
      case 1521:
        response.setStatus(421);
        return false;
      case 1522:
        response.setStatus(423);
        return false;
      case 1525:
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return false;
      default:
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return false;
    }
  }

  /**
   * Validates the user token and sets the response status code accordingly.
   * 
   * @param cloudId
   * @param cloudName
   * @param token
   * @param response
   * @return true if the token is valid
   */
  protected boolean performAuthorization(int cloudId, String cloudName, String token,
      HttpServletResponse response) {
    return authorizationStatus(authorizationService.validateToken(cloudId, cloudName, token), response);
  }

  /**
   * Validates the token and, where a user name is given, that the token is that user's.
   */
  protected boolean performAuthorization(int cloudId, String cloudName, String token,
      HttpServletResponse response, String userName) {
    User user = new User();
    return performAuthorization(cloudId, cloudName, token, user, response, userName)
        && (!StringUtils.hasText(userName) || userName.equalsIgnoreCase(user.getUserName())
            || authorizationStatus(1, response));
  }

  /**
   * Validates the token and fills the given user with the token's user. A user name given must be
   * the token's user's, unless that user is an admin (who names the user acted on, e.g. a mini
   * cloud's new owner).
   */
  protected boolean performAuthorization(int cloudId, String cloudName, String token, User user,
      HttpServletResponse response, String userName) {
    int status = authorizationService.validateToken(cloudId, cloudName, token);
    if (status == 0) {
      User tokenUser = authorizationService.getTokenDetailsForToken(cloudId, cloudName, token).getUser();
      if (tokenUser == null || (StringUtils.hasText(userName) && !tokenUser.isAdmin()
          && !userName.equalsIgnoreCase(tokenUser.getUserName()))) {
        status = 1;
      } else {
        BeanUtils.copyProperties(tokenUser, user);
      }
    }
    return authorizationStatus(status, response);
  }

  /**
   * Authorizes with the Azure AD token when one is sent, else with the product's token.
   */
  protected boolean getAuthToken(String cloudName, int cloudId, String token, HttpServletResponse response,
      String userName, String azureToken) {
    if (StringUtils.hasText(azureToken)) {
      return validToken(azureToken, cloudId, response);
    }
    return performAuthorization(cloudId, cloudName, token, response, userName);
  }

  /**
   * A user may use the backup (userType 0) or sync (userType 1) service when active and enabled
   * for it.
   */
  protected boolean checkIfUserIsValid(User user, int userType, HttpServletResponse response) {
    if (user == null || !user.isActive()) {
      response.setStatus(420);
      return false;
    }
    if (userType == 0 ? !user.isBackupEnabled() : !user.isSyncEnabled()) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return false;
    }
    return true;
  }

  /**
   * The storage device behind the mount point must be attached (its folder present).
   */
  protected boolean checkIfDeviceIsAttached(int cloudId, String cloudName, HttpServletResponse response) {
    if (!new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint()).isDirectory()) {
      logger.error("Storage not attached for cloud " + cloudName);
      response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return false;
    }
    return true;
  }

  protected String decodeBase64UTFString(String encodedString) {
    return new String(Base64.decodeBase64(encodedString), StandardCharsets.UTF_8);
  }

  protected String encodeBase64UTFString(String plainString) {
    return Base64.encodeBase64String(plainString.getBytes(StandardCharsets.UTF_8));
  }

  protected void closeInputStreamIfExists(HttpServletRequest request) {
    try {
      request.getInputStream().close();
    } catch (IOException e) {
      logger.debug("", e);
    }
  }

  /**
   * A path under "ZallaVia" whose second part names a mini cloud may be used only by a user with
   * access to that mini cloud (401 otherwise).
   */
  protected boolean validateMiniCloudByName(HttpServletResponse response, int cloudId, String cloudName, User user,
      String[] params) {
    if (params.length > 1 && "ZallaVia".equalsIgnoreCase(params[0])
        && !miniCloudAccessControlService.validateMiniCloudOperationAccessForUser(cloudId, cloudName, user, params[1])) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return false;
    }
    return true;
  }

  protected boolean validateMiniCloudByName(HttpServletResponse response, int cloudId, String cloudName,
      String userName, String[] params) {
    User user = new User();
    user.setUserName(userName);
    return validateMiniCloudByName(response, cloudId, cloudName, user, params);
  }

  /** Search index rows are written only when the cloud has content search on (flag 1). */
  protected void addSearchIndexToTable(Cloud cloud, List<SearchIndex> searchIndexs) {
    if (cloud.getContentSearchEnabled() == 1) {
      searchService.addFilesToTable(searchIndexs, cloud.getCloudName());
    }
  }

  protected void addSearchIndexToTable(Cloud cloud, SearchIndex searchIndex) {
    if (cloud.getContentSearchEnabled() == 1) {
      searchService.addFileToTable(searchIndex, cloud.getCloudName());
    }
  }

  /**
   * Paging metadata for cursor-paged lists (mail browsing): the links carry the cursors the
   * next and previous pages start from, as nextPage with the next or prev flag the mail list
   * reads. The list takes no page number and the cursor it was asked with is not given here, so
   * no link for the current page is written.
   */
  protected ResponseMetadataElement getPaginationMetadataElement(int recordsCount, int pageNumber, String uri,
      AtomicInteger nextCur, AtomicInteger prevCur, boolean ltf, String prevOperation) {
    ResponseMetadataElement metadata = new ResponseMetadataElement();
    metadata.setRecordsPerPage(recordsCount);
    metadata.setPageNumber(pageNumber);
    String common = "&recordsPerPage=" + recordsCount + "&ltf=" + ltf;
    Map<String, String> links = new HashMap<>();
    links.put("next", uri + "?nextPage=" + nextCur.get() + "&next=true" + common);
    links.put("previous", uri + "?nextPage=" + prevCur.get() + "&prev=true" + common);
    metadata.setLinks(links);
    return metadata;
  }

  /** Logs the message unless the cloud asks for brief logs. */
  public static void printLogs(String message, boolean brevityLogging) {
    if (!brevityLogging) {
      logger.debug(message);
    }
  }

  private boolean authorizationStatus(int status, HttpServletResponse response) {
    switch (status) {
      case 0:
        return true;
      case 1:
        logger.debug("  Validate ######  UNAUTHORIZED ");
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return false;
      case 2:
        logger.debug("  Validate ######  TOKEN_EXPIRED ");
        response.setStatus(421);
        return false;
      case 3:
        logger.debug("  Validate ######  MULTIPLE_USER_LOGIN ");
        response.setStatus(424);
        return false;
      case 4:
        logger.debug("  Validate ######  USER_BLOCKED ");
        response.setStatus(420);
        return false;
      default:
        logger.debug("  Validate ######  HTTP_UNAUTHORIZED ");
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return false;
    }
  }

}
