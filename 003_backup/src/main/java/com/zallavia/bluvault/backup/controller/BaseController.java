/*
 * Abstract base that checks a caller's JWT against the identity settings stored for a cloud.
 * validToken loads the cloud's tenant and client ids through AuditHistoryService, formats them
 * into issuer, key-set and audience strings, and passes the token to a validator built for that
 * call. Any failure leaves a 401 status on the response and returns false.
 */
package com.zallavia.bluvault.backup.controller;

import com.zallavia.auth.token.AzureJwtValidator;
import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.response.ResponseHandler;
import com.zallavia.pcbd.domain.ApiGateWayProperties;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public abstract class BaseController extends ResponseHandler {

  private static Logger logger = LogManager.getLogger(BaseController.class);

  @Autowired protected ErrorElement errorElement;

  @Autowired protected AuthorizationService authorizationService;

  @Autowired private AuditHistoryService auditHistoryService;

  protected static final String XML_VIEW = "xmlview";
  protected static final String HTTP_ERROR_MESSAGE = "errorMessage";
  protected static final int BACKUP_USER = 0;
  protected static final int SYNC_USER = 1;
  protected static final String GZIP_VIEW = "xmlview";
  protected static final String JSON_VIEW = "jsonview";
  protected static final String APLLICATION_XML = "application/xml";

  private static final String ISSUER = "https://sts.windows.net/%s/";
  private static final String JWKS_URI = "https://login.microsoftonline.com/%s/discovery/v2.0/keys";
  private static final String AUDIENCE = "api://%s";

  /**
   * Any exception, whether from the settings lookup, the string formatting or validation, sets 401
   * and returns false. Only the status is written, so the caller must still stop handling the
   * request itself.
   */
  public boolean validToken(
      String token, int cloudId, HttpServletResponse response) {
    try {
      ApiGateWayProperties apiGateWayProperties =
          auditHistoryService.getApiGateWayProperties(cloudId);

      // The tenant id fills both the issuer and key-set templates, and the client id alone fills
      // the audience template.
      String issuer = String.format(ISSUER, apiGateWayProperties.getTenantId());
      String jwks_uri = String.format(JWKS_URI, apiGateWayProperties.getTenantId());
      String audience = String.format(AUDIENCE, apiGateWayProperties.getClientId());

      AzureJwtValidator validator = new AzureJwtValidator(jwks_uri, issuer, audience);
      validator.validate(token);
    } catch (Exception e) {
      response.setStatus(HttpStatus.UNAUTHORIZED.value());
      e.printStackTrace();
      logger.debug("Failed to validate token....", e);
      return false;
    }
    return true;
  }
}
