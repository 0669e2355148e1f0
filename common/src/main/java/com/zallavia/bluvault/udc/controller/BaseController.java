package com.zallavia.bluvault.ah.controller;

import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.response.ResponseHandler;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public abstract class BaseController extends ResponseHandler {

  private static Logger logger = LogManager.getLogger(BaseController.class);

  @Autowired
  protected ErrorElement errorElement;

  public void setErrorElement(ErrorElement errorElement) {
    this.errorElement = errorElement;
  }

  @Autowired
  protected AuthorizationService authorizationService;

  protected static final String XML_VIEW = "xmlview";
  protected static final String HTTP_ERROR_MESSAGE = "errorMessage";

  protected static final int BACKUP_USER = 0;
  protected static final int SYNC_USER = 1;
  protected static final String GZIP_VIEW = "xmlview";
  protected static final String JSON_VIEW = "jsonview";

  protected static final String APLLICATION_XML = "application/xml";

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
    int code = cloudLicense.getCloudLicenseStatus();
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
    int status = authorizationService.validateToken(cloudId, cloudName, token);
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
