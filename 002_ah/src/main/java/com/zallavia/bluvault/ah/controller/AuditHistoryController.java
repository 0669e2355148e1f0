/*
 * Serves a cloud's activity history over HTTP. It reads a page of audit entries, records login,
 * share and generic audit events, and streams Excel exports of the history. Most handlers first
 * resolve the path cloud name through LicenseService and let the inherited checkLicense map the
 * license status to an HTTP status. They then validate the "token" header with
 * performAuthorization and stop at the first failed check, leaving only the status that check set.
 * Passing handlers use the licensed cloud's id and name, call AuditHistoryService, and turn
 * service exceptions into 500 or 400 statuses.
 */
package com.zallavia.bluvault.ah.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.AuditHistoryElement;
import com.zallavia.paracloud.element.SharedFileAHElement;
import com.zallavia.paracloud.element.response.AuditHistoryResponse;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.LoginStatistic;
import com.zallavia.pcbd.domain.ShareStatistic;

import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AuditHistoryController extends BaseController {

  private static Logger logger = LogManager.getLogger(AuditHistoryController.class);

  @Autowired
  private AuditHistoryService auditHistoryService;

  @Autowired
  private LicenseService licenseService;

  /**
   * Log prefixes shared by every catch block: each failure is logged twice, with the whole
   * exception at trace level and only its message at error level.
   */
  private static final String NUMBER_FORMAT_EXCEPTION = " NumberFormatException  :";

  private static final String DATA_ACCESS_EXCEPTION = " DataAccessException  :";

  private static final String BASE_EXCEPTION = " BaseException  :";
  private static final String EXCEPTION = " Exception  :";

  /**
   * Retrieves a page of activity/audit entries, filtered by the user and device headers.
   * 
   * @param pathCloudName
   * @param request
   * @param response
   * @return the audit list, or null if the license or authorization check fails
   */
  @Deprecated
  @RequestMapping(value = "cloud/{cloudName}/activity/all", method = RequestMethod.GET)
  public ModelAndView getAllActivities(@PathVariable("cloudName") String pathCloudName,
      HttpServletRequest request, HttpServletResponse response) {
    // cloudName starts as the path text and is replaced by the name stored on the licensed cloud
    // once the license check passes, so the token check and service calls use the stored name.
    String cloudName = pathCloudName;
    ModelAndView modelAndView = new ModelAndView();
    AuditHistoryResponse ae = new AuditHistoryResponse();
    modelAndView.setViewName("xmlview");
    logger.debug("get all the audits..");
    // Both stay 0 when their header is missing or not a number. Integer.parseInt(null) and
    // parseInt("ten") throw NumberFormatException, which is logged and swallowed, so the service
    // gets page 0 or 0 rows instead of the request failing.
    int pagNum = 0;
    int rowsPerPage = 0;
    try {
      String pagNumber = request.getHeader("pageNumber");
      pagNum = Integer.parseInt(pagNumber);
    } catch (NumberFormatException e) {
      logger.trace(NUMBER_FORMAT_EXCEPTION + e);
      logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
    }
    try {
      String rows = request.getHeader("rows");
      rowsPerPage = Integer.parseInt(rows);
    } catch (NumberFormatException e) {
      logger.trace(NUMBER_FORMAT_EXCEPTION + e);
      logger.error(NUMBER_FORMAT_EXCEPTION + e.getMessage());
    }
    // Optional filters; each is null when its header is absent and is handed to the service
    // unchanged.
    String user = request.getHeader("pbAuditUserName");
    String device = request.getHeader("pbAuditDeviceName");
    // A null license makes checkLicense set 400. Any status other than 1500 sets its mapped
    // status, e.g. 1501 gives 416, and the handler returns null so only that status reaches the
    // client.
    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    // Check if it is a valid license
    if (!checkLicense(cl, response))
      return null;
    // Use the cloud name obtained from the license check
    cloudName = cl.getCloud().getCloudName();
    // Read only after checkLicense returned true, which rules out a null license here.
    int cloudId = cl.getCloud().getCloudId();
    // Validation of token per tenant
    String token = request.getHeader("token");
    // Perform the Authorization Check and return if the authorization fails
    if (!performAuthorization(cloudId, cloudName, token, response))
      return null;

    // The response object ae goes to the service together with the filters and then receives the
    // returned list. A null list is not sized in the log but is still set on ae.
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
   * Records a login event stamped with the server's current time, replacing any timestamp the
   * client sent. Only BaseException is caught, and it becomes 500. On success no status is set, so
   * the servlet default applies.
   */
  @RequestMapping(value = "cloud/{cloudName}/activity/login", method = RequestMethod.POST)
  public void saveLoginActivity(@PathVariable("cloudName") String pathCloudName,
      @RequestBody LoginStatistic loginStatistic, HttpServletRequest request,
      HttpServletResponse response) {
    String cloudName = pathCloudName;
    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    // Check if it is a valid license
    if (!checkLicense(cl, response))
      return;
    // Use the cloud name obtained from the license check
    cloudName = cl.getCloud().getCloudName();
    // Perform the Authorization Check and return if the authorization fails
    if (!performAuthorization(cl.getCloud().getCloudId(), cloudName, request.getHeader("token"), response))
      return;
    try {
      loginStatistic.setTimestamp(System.currentTimeMillis());
      auditHistoryService.saveLoginStatistic(cl.getCloud().getCloudId(), cloudName, loginStatistic);

    } catch (BaseException e) {
      logger.trace(BASE_EXCEPTION + e);
      logger.error(BASE_EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Converts the posted share element into a ShareStatistic before saving.
   * BeanUtils.copyProperties copies each property the two types share by name and type. The
   * timestamp is set after the copy, so the server clock replaces any copied value.
   */
  @RequestMapping(value = "cloud/{cloudName}/activity/share", method = RequestMethod.POST)
  public void saveShareActivity(@PathVariable("cloudName") String pathCloudName,
      @RequestBody SharedFileAHElement shareStatistic, HttpServletRequest request,
      HttpServletResponse response) {
    String cloudName = pathCloudName;
    logger.debug("inside saveShareActivity ..... ");
    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    // Check if it is a valid license
    if (!checkLicense(cl, response))
      return;
    Cloud cloud = cl.getCloud();
    // Use the cloud name obtained from the license check
    cloudName = cloud.getCloudName();
    // Perform the Authorization Check and return if the authorization fails
    if (!performAuthorization(cloud.getCloudId(), cloudName, request.getHeader("token"), response))
      return;
    try {
      ShareStatistic statistic = new ShareStatistic();
      BeanUtils.copyProperties(shareStatistic, statistic);
      statistic.setTimestamp(System.currentTimeMillis());
      auditHistoryService.saveShareStatistic(cloud.getCloudId(), cloudName, statistic);
    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    logger.debug("end of saveShareActivity ..... ");
  }

  /**
   * Runs no license or token check and ignores the cloud name. It answers with a new, empty
   * SharedFileAHElement in JSON_VIEW and status 200.
   */
  @RequestMapping(value = "cloud/{cloudName}/122", method = RequestMethod.GET)
  public ModelAndView shareelement(@PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response) {
    ModelAndView modelAndView = new ModelAndView();

    modelAndView.setViewName(JSON_VIEW);
    logger.debug("get all the audits..");
    try {
      SharedFileAHElement element = new SharedFileAHElement();
      modelAndView.addObject(element);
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
   * Save the new Audit History.
   * 
   * @param pathCloudName
   * @param auditHistoryElement
   * @param request
   * @param response
   */
  @RequestMapping(value = "cloud/{cloudName}/activity", method = RequestMethod.POST)
  public void saveAuditHistory(@PathVariable("cloudName") String pathCloudName,
      @RequestBody AuditHistoryElement auditHistoryElement, HttpServletRequest request,
      HttpServletResponse response) {
    String cloudName = pathCloudName;
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName(XML_VIEW);
    logger.debug("saving the  audit..");
    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    // Check if it is a valid license
    if (!checkLicense(cl, response))
      return;
    // Use the cloud name obtained from the license check
    cloudName = cl.getCloud().getCloudName();
    int cloudId = cl.getCloud().getCloudId();
    // Validation of token per tenant
    String token = request.getHeader("token");
    // Perform the Authorization Check and return if the authorization fails
    if (!performAuthorization(cloudId, cloudName, token, response))
      return;

    // Stores one row from four fields of the posted element: action, acting user, object acted on
    // and object used. The row is stamped with the server time and the AUDIT_SAVE action type. On
    // success the status is set to 200 explicitly.
    try {
      auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
          auditHistoryElement.getAction(), auditHistoryElement.getActionByUserName(),
          auditHistoryElement.getActionOnObject(), auditHistoryElement.getActionUsingObject(),
          System.currentTimeMillis(), PCActionTypes.AUDIT_SAVE.getActionTypeValue());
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
  }



  /**
   * Retrieves all audit/activity related informations based on start date and end date. This method
   * is to create the excel for the AH in the portal
   * 
   * @param pathCloudName
   * @param request
   * @param response
   */
  @RequestMapping(value = "cloud/{cloudName}/ah/createExcel/", method = RequestMethod.GET)
  public void createExcel(@PathVariable("cloudName") String pathCloudName,
      HttpServletRequest request, HttpServletResponse response) {
    logger.debug("calling createExcel ... ");
    String cloudName = pathCloudName;
    List<String> users = null;

    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    // Check if it is a valid license
    if (!checkLicense(cl, response)) {
      logger.debug("Invalid cloud name ....");
      return;
    }


    // Everything after the license check sits in one catch-all block. Any exception from the token
    // lookup, the export or the audit write therefore ends in 500.
    try {
      int cloudId = cl.getCloud().getCloudId();
      // Perform the Authorization Check and return if the authorization fails
      if (!performAuthorization(cloudId, cl.getCloud().getCloudName(), request.getHeader("token"), response))
        return;
      String userName = request.getHeader("userName");
      String historyListHeader = request.getHeader("isAdmin");
      String adminName = request.getHeader("adminName");
      String historyList = null;
      logger.debug(historyListHeader + " historyListHeader ");
      // historyList is the "isAdmin" header's text, or null when that header is missing or empty.
      // It is passed to the export and echoed in the audit entry.
      if (StringUtils.isNotEmpty(historyListHeader)) {
        historyList = historyListHeader;
      }

      // The export always gets a list of exactly one user, the "userName" header. That entry is
      // null when the header is absent.
      users = new ArrayList<String>();
      users.add(userName);
      String startDate = request.getHeader("startDate");
      String endDate = request.getHeader("endDate");

      logger.debug(historyList + " admin " + userName + " values parm ...... " + startDate
          + " start .... " + endDate + "admin name>>" + adminName);
      // The service writes the workbook into the response. The export is recorded only after this
      // call returns, so a failed export leaves no "Exported Activity History" entry.
      auditHistoryService.createExcelForAuditHistory(cloudId, users, startDate, endDate,
          historyList, adminName, response);
      // Uses the path cloud name as sent, because this handler never replaces it with the licensed
      // name. With startDate "a", endDate "b" and no isAdmin header, the object text is "Start
      // Date: a, End Date: b, Get History for: null ". The actor is adminName and the object used
      // is "Portal".
      auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
          "Exported Activity History Excel details are", adminName,
          "Start Date: " + startDate + ", End Date: " + endDate + ", Get History for: "
              + historyList + " ",
          "Portal", System.currentTimeMillis(),
          PCActionTypes.IMPORT_ACTIVITY_HISTORY_EXCEL.getActionTypeValue());
    } catch (Exception e) {
      e.printStackTrace();
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Creates the unusual activity excel for the given start date and end date.
   * 
   * @param pathCloudName
   * @param request
   * @param response
   */
  @RequestMapping(value = "cloud/{cloudName}/ah/createExcel/UnusualActivity",
      method = RequestMethod.GET)
  public void createExcelForUDA(@PathVariable("cloudName") String pathCloudName,
      HttpServletRequest request, HttpServletResponse response) {
    logger.debug("calling createExcel ... ");
    String cloudName = pathCloudName;
    List<String> users = null;

    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    // Check if it is a valid license
    if (!checkLicense(cl, response)) {
      logger.debug("Invalid cloud name ....");
      return;
    }


    // Follows the same steps and header handling as createExcel. It calls the unusual-activity
    // export instead, which also takes the cloud name, and records no audit entry afterwards.
    try {
      int cloudId = cl.getCloud().getCloudId();
      // Perform the Authorization Check and return if the authorization fails
      if (!performAuthorization(cloudId, cl.getCloud().getCloudName(), request.getHeader("token"), response))
        return;

      String userName = request.getHeader("userName");
      String historyListHeader = request.getHeader("isAdmin");
      String adminName = request.getHeader("adminName");
      String historyList = null;
      logger.debug(historyListHeader + " historyListHeader ");

      if (StringUtils.isNotEmpty(historyListHeader)) {
        historyList = historyListHeader;
      }
      users = new ArrayList<String>();
      users.add(userName);
      String startDate = request.getHeader("startDate");
      String endDate = request.getHeader("endDate");

      logger.debug(historyList + " admin " + userName + " values parm ...... " + startDate
          + " start .... " + endDate + "admin name>>" + adminName);

      auditHistoryService.createExcelForAuditHistoryForUAd(cloudId, cloudName, users, startDate,
          endDate, historyList, adminName, response);
    } catch (Exception e) {
      e.printStackTrace();
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
}
