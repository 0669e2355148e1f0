/*
 * Serves notification lists for a cloud through two endpoints that both fetch audit history from
 * AuditHistoryService. Each handler reads the "rows" header, resolves and checks the license, and
 * validates the "token" header. It then fills an AuditHistoryResponse shown in the "xmlview" view.
 * A failed check returns null with only the check's status set. Service exceptions become 500 or
 * 400 with an ErrorElement in the model.
 */
package com.zallavia.bluvault.ah.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.AuditHistoryElement;
import com.zallavia.paracloud.element.response.AuditHistoryResponse;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PushNotificationsController extends BaseController {

  private static Logger logger = LogManager.getLogger(PushNotificationsController.class);

  @Autowired
  private AuditHistoryService auditHistoryService;

  @Autowired
  private LicenseService licenseService;

  /**
   * Log prefixes: each catch logs the whole exception at trace level and only its message at error
   * level.
   */
  private static final String NUMBER_FORMAT_EXCEPTION = " NumberFormatException  :";

  private static final String DATA_ACCESS_EXCEPTION = " DataAccessException  :";

  private static final String BASE_EXCEPTION = " BaseException  :";

  /**
   * Retrieves the first page of activity/audit entries, filtered by the user and device headers.
   * 
   * @param pathCloudName
   * @param request
   * @param response
   * @return the audit list, or null if the license or authorization check fails
   */
  @RequestMapping(value = "cloud/{cloudName}/get/allnotif", method = RequestMethod.GET)
  public ModelAndView getAllActivities(@PathVariable("cloudName") String pathCloudName,
      HttpServletRequest request, HttpServletResponse response) {
    String cloudName = pathCloudName;
    ModelAndView modelAndView = new ModelAndView();
    AuditHistoryResponse ae = new AuditHistoryResponse();
    modelAndView.setViewName("xmlview");
    logger.debug("get all the audits..");
    // No header sets pagNum here, so the service always gets page 0. Only the row count comes from
    // the request, e.g. "rows: 20" asks for page 0 with 20 rows. A missing or non-numeric "rows"
    // header leaves the count at 0.
    int pagNum = 0;
    int rowsPerPage = 0;
    try {
      String rows = request.getHeader("rows");
      rowsPerPage = Integer.parseInt(rows);
    } catch (NumberFormatException e) {
      logger.trace(NUMBER_FORMAT_EXCEPTION + e);
      logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
    }
    String user = request.getHeader("pbAuditUserName");
    String device = request.getHeader("pbAuditDeviceName");
    // A null license gives 400; any license status but 1500 gives its mapped status and ends the
    // request.
    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    // Check if it is a valid license
    if (!checkLicense(cl, response))
      return null;
    // Use the cloud name obtained from the license check
    cloudName = cl.getCloud().getCloudName();
    int cloudId = cl.getCloud().getCloudId();
    // Validation of token per tenant
    String token = request.getHeader("token");
    // Perform the Authorization Check and return if the authorization fails
    if (!performAuthorization(cloudId, cloudName, token, response))
      return null;

    // The response object ae goes to the service with the filters and then receives the returned
    // list, which is set even when null.
    try {
      List<AuditHistoryElement> auditList = auditHistoryService.getAllAuditHistory(cloudId,
          cloudName, pagNum, rowsPerPage, user, device, ae);
      if (auditList != null)
        logger.debug("size of audit list: " + auditList.size());
      ae.setAudits(auditList);
      modelAndView.addObject(ae);
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (DataAccessException e) {
      logger.trace(DATA_ACCESS_EXCEPTION + e);
      logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());
      ErrorElement err = createErrorElement();
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } catch (BaseException e) {
      logger.trace(BASE_EXCEPTION + e);
      logger.error(BASE_EXCEPTION + e.getMessage());
      ErrorElement err = createErrorElement(e.getErrorCode(), null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }
    return modelAndView;
  }

  /**
   * Reads no request body. It repeats getAllActivities' header parsing, license and token checks
   * and page-0 history lookup, and returns that list.
   */
  @RequestMapping(value = "cloud/{cloudName}/save/notif", method = RequestMethod.POST)
  public ModelAndView saveNotification(@PathVariable("cloudName") String pathCloudName,
      HttpServletRequest request, HttpServletResponse response) {
    String cloudName = pathCloudName;
    ModelAndView modelAndView = new ModelAndView();
    AuditHistoryResponse ae = new AuditHistoryResponse();
    modelAndView.setViewName("xmlview");
    logger.debug("get all the audits..");
    // pagNum is never read from the request, so this lookup is also always page 0.
    int pagNum = 0;
    int rowsPerPage = 0;
    try {
      String rows = request.getHeader("rows");
      rowsPerPage = Integer.parseInt(rows);
    } catch (NumberFormatException e) {
      logger.trace(NUMBER_FORMAT_EXCEPTION + e);
      logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
    }
    String user = request.getHeader("pbAuditUserName");
    String device = request.getHeader("pbAuditDeviceName");
    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    // Check if it is a valid license
    if (!checkLicense(cl, response))
      return null;
    // Use the cloud name obtained from the license check
    cloudName = cl.getCloud().getCloudName();
    int cloudId = cl.getCloud().getCloudId();
    // Validation of token per tenant
    String token = request.getHeader("token");
    // Perform the Authorization Check and return if the authorization fails
    if (!performAuthorization(cloudId, cloudName, token, response))
      return null;

    // Same lookup as getAllActivities. ae is passed to the service and then receives the list.
    try {
      List<AuditHistoryElement> auditList = auditHistoryService.getAllAuditHistory(cloudId,
          cloudName, pagNum, rowsPerPage, user, device, ae);
      if (auditList != null)
        logger.debug("size of audit list: " + auditList.size());
      ae.setAudits(auditList);
      modelAndView.addObject(ae);
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (DataAccessException e) {
      logger.trace(DATA_ACCESS_EXCEPTION + e);
      logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());
      ErrorElement err = createErrorElement();
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } catch (BaseException e) {
      logger.trace(BASE_EXCEPTION + e);
      logger.error(BASE_EXCEPTION + e.getMessage());
      ErrorElement err = createErrorElement(e.getErrorCode(), null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }
    return modelAndView;
  }



}
