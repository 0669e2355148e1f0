/*
 * Serves the audit and unusual-activity history of one cloud over HTTP as Spring MVC endpoints.
 * Each GET handler takes its filters from query parameters or headers, turns the one-based page
 * number into a zero-based index, checks the license for the cloud name and then the "token"
 * header, and asks AuditHistoryService for one page plus a total count. The page size is the
 * cloud's report-row setting, and the inherited toJSON and getMetadataElement build the reply. A
 * failed license or authorization returns early with code 1202 or 1201. The POST handler passes
 * the same two checks but reports its outcome only through the response status.
 */
package com.zallavia.bluvault.ah.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.AuditHistoryElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.UnusualDataActivityHistoryElement;
import com.zallavia.paracloud.element.response.AuditHistoryResponse;
import com.zallavia.paracloud.element.response.UDAuditHistoryResponse;
import com.zallavia.pcbd.domain.User;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ActivityController extends BaseController {

	private static Logger logger = LogManager.getLogger(ActivityController.class);

	@Autowired
	private LicenseService licenseService;
	
	@Autowired
	private AuditHistoryService auditHistoryService;
	
	/**
	 * Prefixes for log lines, so the exception type shows up in the trace and error output.
	 */
	private static final String DATA_ACCESS_EXCEPTION=" DataAccessException  :";
	private static final String BASE_EXCEPTION=" BaseException  :";

	/**
	 * Lists audit entries for a cloud, filtered by user and device, one page per call.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/activities", method = RequestMethod.GET)
	public @ResponseBody Object getAllActivities(@PathVariable("versionNumber") String versionNumber,
			@PathVariable("cloudName") String cloudName, @RequestParam("deviceName") String deviceName,
			@RequestParam("userName") String userName, @RequestParam("pageNumber") int pageNumber, HttpServletRequest request,
			HttpServletResponse response) {
		// The handler passes this object into the service query and then sets the audit list on
		// it. It becomes the body given to toJSON.
		AuditHistoryResponse ae=new AuditHistoryResponse();
		logger.debug("get all the audits.." +userName);
		int pagNum=0;
		String user=userName;
		// userName and deviceName arrive Base64-encoded UTF-8 and are decoded before they are used
		// as query filters.
		user = decodeBase64UTFString(user);
		String device=deviceName;
		device = decodeBase64UTFString(device);
		// Clients send one-based pages and the service takes a zero-based index, so pageNumber 3
		// becomes pagNum 2. A value of 0 or below stays at 0, and the metadata still gets the
		// original pageNumber.
		if (pageNumber > 0)
			pagNum = pageNumber-1;
		// The license is checked before the token because the cloud id that authorization needs
		// comes from the license record.
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response))
			return toJSON(1202);
		// From here on the handler uses the cloud name stored with the license, not the path value
		// as typed.
		cloudName = cl.getCloud().getCloudName();
		int cloudId=cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		if (!performAuthorization(cloudId, cloudName, token, response))
			return toJSON(1201);
		try {
			CloudPropertyElement cloudPropertyElement = licenseService.getCloudPropertyElement(cloudId);
			// The row count from the cloud properties is both the query's page size and the page
			// size in the metadata, so the paging links match the rows returned.
			List<AuditHistoryElement> auditList = auditHistoryService.getAllAuditHistory(cloudId,cloudName, pagNum, cloudPropertyElement.getReportRows(), user, device, ae);
			// The count uses the same user and device filters without paging, which gives the
			// total that the metadata pages over.
			long totalRecordsCount = auditHistoryService.getAllAuditHistoryTotalCount(cloudId,cloudName, user, device);
			// This null check only guards the log line; setAudits below receives the list even if
			// it is null.
			if(auditList!=null){
				logger.debug("size of audit list: "+auditList.size()+" total Records  : "+totalRecordsCount);
			}
			ae.setAudits(auditList);
			response.setStatus(HttpServletResponse.SC_OK);
			Map<String,String[]> paramSet = request.getParameterMap();
			return toJSON(HttpServletResponse.SC_OK,getMetadataElement(cloudPropertyElement.getReportRows(),pageNumber, totalRecordsCount, request.getRequestURI(), paramSet), ae);
		} catch (DataAccessException e) {
			logger.trace(DATA_ACCESS_EXCEPTION + e);
			logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return toJSON(1209);
		} catch (BaseException e) {
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return toJSON(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
	/**
	 * Lists activity for the miniclouds named in the "minicloudName" header, optionally bounded by
	 * the "fromDate" and "toDate" headers.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/mc/activities", method = RequestMethod.GET)
	public @ResponseBody Object getAllMCActivities(@PathVariable("versionNumber") String versionNumber,
			@PathVariable("cloudName") String cloudName,
			@RequestParam("pageNumber") int pageNumber, HttpServletRequest request,
			HttpServletResponse response) {
		AuditHistoryResponse ae=new AuditHistoryResponse();
		
		List<String> mcList=new ArrayList<>();
		String mcNameHeader= request.getHeader("minicloudName");
		if(!StringUtils.isEmpty(mcNameHeader)){
			// The header is a comma-separated list. Each entry is trimmed and loses one leading
			// "_mc_", so " _mc_alpha, beta" yields "alpha" and "beta". An empty inner entry, as in
			// "a,,b", is still added as an empty string.
			String[] mcNamesArr=mcNameHeader.split(",");
			for(String mcNames:mcNamesArr){
				String mcname=mcNames.trim();
				if(!StringUtils.isEmpty(mcname) && mcname.startsWith("_mc_")){
					mcname=mcname.replaceFirst("_mc_", "");
				}
					
				logger.debug("....mcname..." + mcname);
				mcList.add(mcname);
			}
			
		}
			
		// Both dates go to the service as raw header text and are null when the header is absent.
		String toDate= request.getHeader("toDate");
		String fromDate= request.getHeader("fromDate");
		logger.debug(mcList.size()+"...get all the mc audits.." + mcNameHeader+"..date.."+fromDate+".."+toDate);
		int pagNum=0;
		if (pageNumber > 0)
			pagNum = pageNumber-1;
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response))
			return toJSON(1202);
		cloudName = cl.getCloud().getCloudName();
		int cloudId=cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		if (!performAuthorization(cloudId, cloudName, token, response))
			return toJSON(1201);
		try {
			CloudPropertyElement cloudPropertyElement = licenseService.getCloudPropertyElement(cloudId);
			List<AuditHistoryElement > auditList=auditHistoryService.getAllMCAuditHistory(cloudId,cloudName,pagNum,cloudPropertyElement.getReportRows(),mcList,fromDate,toDate,ae);
			// The count call gets the cloud id, miniclouds and dates but not the cloud name.
			long totalRecordsCount=auditHistoryService.getAllMCAuditHistoryTotalCount(cloudId,mcList,fromDate,toDate);
			if(auditList!=null){
				logger.debug("size of audit list: "+auditList.size()+" total Records  : "+totalRecordsCount);
			}
			ae.setAudits(auditList);
			response.setStatus(HttpServletResponse.SC_OK);
			Map<String,String[]> paramSet = request.getParameterMap();
			return toJSON(HttpServletResponse.SC_OK,getMetadataElement(cloudPropertyElement.getReportRows(),pageNumber, totalRecordsCount, request.getRequestURI(), paramSet), ae);
		} catch (Exception e) {
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return toJSON(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
	/**
	 * Lists the audit entries for files that failed to sync, filtered by user and device.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/activities/failedfiles", method = RequestMethod.GET)
	public @ResponseBody Object getAllActivitiesForSyncFailedFiles(@PathVariable("versionNumber") String versionNumber,
			@PathVariable("cloudName") String cloudName, @RequestParam("deviceName") String deviceName,
			@RequestParam("userName") String userName, @RequestParam("pageNumber") int pageNumber,
			@RequestParam("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		AuditHistoryResponse ae=new AuditHistoryResponse();
		logger.debug("get all the audits.." +userName);
		int pagNum=0;
		// Only the user name is decoded here. The device name goes to the service exactly as sent.
		String user=decodeBase64UTFString(userName);	
		logger.debug("get all the audits.." +user);
		String device=deviceName;
		if (pageNumber > 0)
			pagNum = pageNumber-1;
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response))
			return toJSON(1202);
		cloudName = cl.getCloud().getCloudName();
		int cloudId=cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		if (!performAuthorization(cloudId, cloudName, token, response))
			return toJSON(1201);
		try {
			CloudPropertyElement cloudPropertyElement = licenseService.getCloudPropertyElement(cloudId);
			List<AuditHistoryElement > auditList=auditHistoryService.getAuditHistoryForSyncFailedFiles(cloudId,cloudName,pagNum,cloudPropertyElement.getReportRows(),user,device,ae);
			long totalRecordsCount=auditHistoryService.getAuditHistoryTotalCountForSyncFailedFiles(cloudId,cloudName,user,device);
			if(auditList!=null){
				logger.debug("size of audit list: "+auditList.size()+" total Records  : "+totalRecordsCount);
			}
			ae.setAudits(auditList);
			response.setStatus(HttpServletResponse.SC_OK);
			Map<String,String[]> paramSet = request.getParameterMap();
			return toJSON(HttpServletResponse.SC_OK,getMetadataElement(cloudPropertyElement.getReportRows(),pageNumber, totalRecordsCount, request.getRequestURI(), paramSet), ae);
		} catch (DataAccessException e) {
			e.printStackTrace();
			logger.trace(DATA_ACCESS_EXCEPTION + e);
			logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return toJSON(1209);
		} catch (BaseException e) {
			e.printStackTrace();
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return toJSON(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Base64-decodes the input and reads the bytes as UTF-8. For example, the Base64 form of
	 * "alice" comes back as "alice". If the UTF-8 charset is reported as unsupported, the original
	 * input is returned unchanged.
	 */
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString=encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace(""+e);
			logger.error(""+e.getMessage());
			logger.debug("UnsupportedEncodingException",e);
		}
		return decodedString;
	}
	
	/**
	 * Lists unusual data activity alerts for a user and device. It also reports alert totals, the
	 * number of affected devices and the caller's role in response headers.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/activities/unusualActivity", method = RequestMethod.GET)
	public @ResponseBody Object getAllActivitiesForunusualDevice(@PathVariable("versionNumber") String versionNumber,
			@PathVariable("cloudName") String cloudName, @RequestParam("deviceName") String deviceName,
			@RequestParam("userName") String userName, @RequestParam("pageNumber") int pageNumber,
			@RequestParam("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		String deviceType="";
		String userRole = "user";
		UDAuditHistoryResponse ae=new UDAuditHistoryResponse();
		logger.debug("get all the audits.." +userName + "device name "+deviceName);
		int pagNum=0;
		String user=userName;
		// Decoding runs only for non-empty values, so an omitted filter stays empty instead of
		// going through the decoder.
		if(StringUtils.isNotEmpty(user)) {
		 user=decodeBase64UTFString(user);	
		}
		String device=deviceName;
		if(StringUtils.isNotEmpty(device)) {
			 device=decodeBase64UTFString(device);	
		}
		String auditHistory= request.getHeader("isAuditHistory");	
		boolean isAuditHistory =false;
		// The flag turns on only when the header equals "true", ignoring case. Any other value or
		// no header leaves it false.
		if(StringUtils.isNotEmpty(auditHistory) && auditHistory.equalsIgnoreCase("true")) {
			isAuditHistory =true;		
		}
		// The role lookup runs before the license check, so it uses the cloud name from the path
		// and the literal 1. Admin wins over read-only admin, and anything else reports "user".
		if(StringUtils.isNotEmpty(user)) {
			User userObj= auditHistoryService.getUserDetails(1,cloudName,user);
			if(userObj.isAdmin()) {
				 userRole = "admin";
			}
			else if(userObj.isReadOnlyAdmin()) {
				 userRole = "read-only-admin";
			}
			response.setHeader("user-role", userRole);
		}
		
		logger.debug("get all the audits....." +user + "device name "+device + "pageNumber/........." +pageNumber);	
		if (pageNumber > 0)
			pagNum = pageNumber-1;
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response))
			return toJSON(1202);
		cloudName = cl.getCloud().getCloudName();
		int cloudId=cl.getCloud().getCloudId();
        
		String token = request.getHeader("token");
		if (!performAuthorization(cloudId, cloudName, token, response))
			return toJSON(1201);
		
		// With no header, only active alerts are listed. With a header, Boolean.valueOf makes
		// every value other than "true" (any case) mean false.
		String	 onlyActive=request.getHeader("onlyActive");
		boolean isActiveDetailsOnly=true;
		if(StringUtils.isNotEmpty(onlyActive)) {
			isActiveDetailsOnly=Boolean.valueOf(onlyActive);
		}

		try {
			logger.debug("get all the audits....." +"pageNumber/........."+ pageNumber+pagNum);
			CloudPropertyElement cloudPropertyElement = licenseService.getCloudPropertyElement(cloudId);
			List<UnusualDataActivityHistoryElement > auditList=auditHistoryService.getAllUnusualActivitiesForDevice(cloudId,cloudName,pagNum,cloudPropertyElement.getReportRows(),user,device,ae,isActiveDetailsOnly,cloudPropertyElement.isOnlyRansomewarepossibilities(),isAuditHistory);
			// The device names are taken from the returned page only, so "total-devices-affected"
			// counts the distinct devices on this page, not across all alerts.
			Set<String>deviceList= auditList.stream().map(u->u.getDeviceName()).collect(Collectors.toSet());
			// The same count is run twice: false counts all alerts and true counts only active
			// ones. Both get the same device, user, ransomware-only and audit-history filters as
			// the listing.
			long totalAlerts=auditHistoryService.getUnusualActivityCount(cloudId,cloudName,device,user,false,cloudPropertyElement.isOnlyRansomewarepossibilities(),isAuditHistory);
			long totalActiveAlerts=auditHistoryService.getUnusualActivityCount(cloudId,cloudName,device,user,true,cloudPropertyElement.isOnlyRansomewarepossibilities(),isAuditHistory);
			if(auditList!=null){
				logger.debug(deviceList.size()+"...devices affected.."+totalActiveAlerts+"...size of audit list: "+auditList.size()+" total Records  : "+totalAlerts);
			}
			ae.setAudits(auditList);
			response.setHeader("total-alerts",String.valueOf(totalAlerts));
			response.setHeader("total-active-alerts",String.valueOf(totalActiveAlerts));
			response.setHeader("total-devices-affected",String.valueOf(deviceList.size()));
			response.setStatus(HttpServletResponse.SC_OK);
			Map<String,String[]> paramSet = request.getParameterMap();
			// The metadata total follows the listing mode. With totalAlerts 40 and
			// totalActiveAlerts 12 and no onlyActive header, paging is based on 12.
			long numberOfAlerts=totalAlerts;
			if(isActiveDetailsOnly) {
				numberOfAlerts=totalActiveAlerts;
			}
			return toJSON(HttpServletResponse.SC_OK,getMetadataElement(cloudPropertyElement.getReportRows(),pageNumber, numberOfAlerts, request.getRequestURI(), paramSet), ae);
		} catch (DataAccessException e) {
			e.printStackTrace();
			logger.trace(DATA_ACCESS_EXCEPTION + e);
			logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return toJSON(1209);
		} catch (BaseException e) {
			e.printStackTrace();
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return toJSON(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
	/**
	 * Records an action on an unusual-activity alert. The alert id, action, user name and device
	 * UUID come from request headers, and the result is signalled only by the status code.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/unusualActivity/action", method = RequestMethod.POST)
	public @ResponseBody void updateUnusualActivityaction(@PathVariable("versionNumber") String versionNumber,
			@PathVariable("cloudName") String cloudName,  HttpServletRequest request, HttpServletResponse response) {
		UDAuditHistoryResponse ae=new UDAuditHistoryResponse();
		
		CloudLicenseTo cl = licenseService.validateLicense(cloudName);
		if (!checkLicense(cl, response)) {
			// With no JSON body to return, the license and authorization codes 1202 and 1201 are
			// set directly as the HTTP status.
			response.setStatus(1202);
			return;
		}
		cloudName = cl.getCloud().getCloudName();
		int cloudId=cl.getCloud().getCloudId();

		String token = request.getHeader("token");
		String id= request.getHeader("id");
		String action=request.getHeader("action");
		String userName=request.getHeader("userName");
		String deviceUUID=request.getHeader("deviceUUID");
		
		if (!performAuthorization(cloudId, cloudName, token, response)) {
			response.setStatus(1201);
			return;
		}
		try {
			// The response object is handed to the service as well, and the 200 is set only after
			// the service returns without throwing.
			auditHistoryService.updateUnusualActivityaction(id, action,cloudId,cloudName,response,userName,deviceUUID);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DataAccessException e) {
			e.printStackTrace();
			logger.trace(DATA_ACCESS_EXCEPTION + e);
			logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());
			// The second setStatus call replaces the first, so a database failure ends with status
			// 1209.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setStatus(1209);
		} catch (BaseException e) {
			e.printStackTrace();
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
}
