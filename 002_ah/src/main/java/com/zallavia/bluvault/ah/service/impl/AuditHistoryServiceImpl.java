/*
 * Records audit and unusual-activity events through the injected DAOs, serves paged lists and
 * counts of them, exports them to per-user .xls workbooks, and applies portal actions to
 * unusual-activity events. The save methods map their arguments onto an AuditHistory or
 * UnusualDataActivityHistory and hand it to auditHistoryDao.saveAudit; the mini-cloud variants
 * first strip a leading "_mc_" from the mini-cloud name and append it to the object text. Reads
 * turn a page number into an offset with getOffset, pick a DAO query by which filters are set, and
 * convert rows into response elements. The exports fetch each user's records in batches until one
 * comes back empty, turn each batch into rows with updateValuesToExcel, and write them through
 * createExcelFile, whose returned map carries the next row and current sheet into the next batch
 * before writeExcel saves the file. Beyond the injected DAOs the class keeps no shared state.
 */
package com.zallavia.bluvault.ah.service.impl;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.AuditHistoryElement;
import com.zallavia.paracloud.element.UnusualDataActivityHistoryElement;
import com.zallavia.paracloud.element.response.AuditHistoryResponse;
import com.zallavia.paracloud.element.response.UDAuditHistoryResponse;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.EventHubDao;
import com.zallavia.pcbd.dao.LoginStatisticDao;
import com.zallavia.pcbd.dao.ShareStatisticDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.LoginStatistic;
import com.zallavia.pcbd.domain.ShareStatistic;
import com.zallavia.pcbd.domain.UnusualDataActivityHistory;
import com.zallavia.pcbd.domain.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Carries no per-request fields: each method works from its arguments, the injected DAOs and
 * static helpers, so one Spring-managed instance is shared by its callers.
 */
@Service
public class AuditHistoryServiceImpl implements AuditHistoryService {

	/**
	 * Static so the static date and formatting helpers below can log through it as well.
	 */
	private static Logger logger = LogManager.getLogger(AuditHistoryServiceImpl.class);

	@Resource
	private AuditHistoryDao auditHistoryDao;

	@Resource
	private LoginStatisticDao loginStatisticDao;

	@Resource
	private ShareStatisticDao shareStatisticDao;

	@Resource
	private UserDao userDao;
	
	@Resource
	private DeviceDao deviceDao;
	
	/**
	 * The field shares its type's name, so every EventHubDao.x(...) call in this class resolves to
	 * this injected instance, since Java reads a simple name as a variable before a type.
	 */
	@Autowired
	private EventHubDao EventHubDao;
	
	private static final String PARSE_EXCEPTION = " ParseException  :";
	private static final String EXCEPTION = " Exception  :";
	/**
	 * Day-only pattern used for the from and to dates in the export's second row; row timestamps
	 * use a pattern with time of day.
	 */
	private static final String DD_MM_YYYY = "dd-MMM-yyyy";
	/**
	 * Labels that prefix the start and end of the date range in that row; inside
	 * getAllMCAuditHistory the toDate parameter shadows this field.
	 */
	private static final String fromDate = "From Date :";
	private static final String toDate = "To Date :";


	/**
	 * Stores actionOnUser unchanged as the object, with no file path, mini-cloud flag or extra
	 * info; the overloads that go through createAuditHistory prefix the path instead.
	 */
	@Override
	public void saveStatisticToDatabase(int cloudId,String cloudName, String action, String actionByUser, String actionOnUser, String actionUsingObject,
			long timeStamp, int actionType) {
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		audit.setActionOnObject(actionOnUser);
		audit.setTimestamp(timeStamp);
		audit.setActionUsingObject(actionUsingObject);
		audit.setActionType(actionType);
		auditHistoryDao.saveAudit(cloudId,cloudName,audit);
	}

	/**
	 * Like the plain overload, but the stored object becomes fileCompletePath + "/" + actionOnUser
	 * and the path is also kept on its own, both via createAuditHistory.
	 */
	@Override
	public void saveStatisticToDatabase(int cloudId,String cloudName, String action, String actionByUser, String actionOnUser, String actionUsingObject,
			long timeStamp, String fileCompletePath, int actionType) {
		AuditHistory audit = createAuditHistory(action, actionByUser, actionOnUser, actionUsingObject, timeStamp,
				fileCompletePath, actionType);
		auditHistoryDao.saveAudit(cloudId,cloudName,audit);
	}
	
	@Override
	public void saveStatisticToDatabaseForMC(int cloudId,String cloudName, String action, String actionByUser, String actionOnUser, String actionUsingObject,
			long timeStamp, String fileCompletePath, int actionTypeValue, String mcName) {
	    

        // The name is stripped and appended before createAuditHistory runs, so the path is joined
        // in front of the suffixed text. Example: mcName "_mc_sales", actionOnUser "report.pdf"
        // and path "/docs" give the object "/docs/report.pdf inside minicloud sales" and mcName
        // "sales". A null or empty mcName leaves the object as the plain joined path and the
        // record unflagged.
        if (!StringUtils.isEmpty(mcName)) {
            // startsWith makes the first match the leading prefix, so replaceFirst removes just
            // that one; "_mc__mc_x" becomes "_mc_x". The pattern holds no regex metacharacters, so
            // it matches literally.
            if (mcName.startsWith("_mc_")) {
                mcName = mcName.replaceFirst("_mc_", "");
            }
            actionOnUser = actionOnUser + " inside minicloud " + mcName;
        }
        AuditHistory audit = createAuditHistory(action, actionByUser, actionOnUser, actionUsingObject, timeStamp,
                fileCompletePath, actionTypeValue);
        if (!StringUtils.isEmpty(mcName)) {
            audit.setMiniCloud(true);
            audit.setMcName(mcName);
        }
		auditHistoryDao.saveAudit(cloudId,cloudName,audit);
	}

	@Override
	public void saveStatisticToDatabase(int cloudId,String cloudName, String action, String actionByUser, String actionOnUser, String actionUsingObject,
			long timeStamp, int actionType, boolean isPathInsideMC, String mcName) {
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		
		if (!StringUtils.isEmpty(mcName)) {
		    if (mcName.startsWith("_mc_")) {
	            mcName = mcName.replaceFirst("_mc_", "");
		    }
		    // Any non-empty mcName marks the record as mini-cloud below; the " inside minicloud"
		    // suffix is added only for action types outside the six listed, so those six keep
		    // actionOnUser as given while still being flagged.
		    if (actionType != PCActionTypes.MINI_CLOUD_ASSIGN.getActionTypeValue()
				    && actionType != PCActionTypes.MINI_CLOUD_REVOKED.getActionTypeValue()
			        && actionType != PCActionTypes.CLOUD_CREATE.getActionTypeValue()
			        && actionType != PCActionTypes.MINI_CLOUD_UPDATE.getActionTypeValue()
			        && actionType != PCActionTypes.CLOUD_DELETE.getActionTypeValue()
			        && actionType != PCActionTypes.BACKUP_POLICY_UPDATE.getActionTypeValue()) {
    			actionOnUser = actionOnUser + " inside minicloud " + mcName;
		    }
			audit.setMiniCloud(true);
			audit.setMcName(mcName);
		}
		audit.setActionOnObject(actionOnUser);
		audit.setTimestamp(timeStamp);
		audit.setActionUsingObject(actionUsingObject);
		audit.setActionType(actionType);
		auditHistoryDao.saveAudit(cloudId,cloudName,audit);
	}
	
	
	/**
	 * Path-joined record plus additionalInfo, which the export appends to the action text and the
	 * list responses pass through.
	 */
	@Override
	public void saveStatisticToDatabaseForSyncFailedFiles(int cloudId, String cloudName, String action, String actionByUser, String actionOnUser, String actionUsingObject,
			long timeStamp, String fileCompletePath, int actionType,String additionalInfo) {
		AuditHistory audit = createAuditHistory(action, actionByUser, actionOnUser, actionUsingObject, timeStamp,
				fileCompletePath, actionType);
		audit.setAdditionalInfo(additionalInfo);
		auditHistoryDao.saveAudit(cloudId,cloudName,audit);
	}
	

	/**
	 * Shared builder for the path-carrying overloads. The object is fileCompletePath, "/", then
	 * actionOnUser, e.g. "/docs" and "a.txt" give "/docs/a.txt"; a null path is joined as the text
	 * "null". The caller persists the result.
	 */
	private AuditHistory createAuditHistory(String action, String actionByUser, String actionOnUser,
			String actionUsingObject, long timeStamp, String fileCompletePath, int actionType) {
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		audit.setActionOnObject(fileCompletePath + "/" + actionOnUser);
		audit.setTimestamp(timeStamp);
		audit.setActionUsingObject(actionUsingObject);
		audit.setFileCompletePath(fileCompletePath);
		audit.setActionType(actionType);

		return audit;
	}

	/**
	 * Stores the same fields as saveStatisticToDatabaseForSyncFailedFiles; only the position of
	 * additionalInfo and actionType in the parameter list differs.
	 */
	@Override
	public void saveStatisticToDatabase(int cloudId, String cloudName,String action, String actionByUser, String actionOnUser,
			String actionUsingObject, long timeStamp, String fileCompletePath, String additionalInfo, int actionType) {
		AuditHistory audit = createAuditHistory(action, actionByUser, actionOnUser, actionUsingObject, timeStamp,
				fileCompletePath, actionType);
		audit.setAdditionalInfo(additionalInfo);
		auditHistoryDao.saveAudit(cloudId,cloudName,audit);
	}

	/**
	 * Chooses one of four DAO queries by which of user and device are non-empty, both together
	 * taking priority over either alone; getAllAuditHistoryTotalCount branches the same way, so
	 * list and total follow the same filter.
	 */
	@Override
	public List<AuditHistoryElement> getAllAuditHistory(int cloudId,String cloudName,int pageNum, int rows, String user, String device,
			AuditHistoryResponse ae) {
		List<AuditHistory> auditList = null;
		List<AuditHistoryElement> auditElementList = null;
		int offset = 0;
		logger.debug("....useranddevice audit..." + user);
		if (StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(device)) {
			offset = getOffset(pageNum, rows);
			auditList = auditHistoryDao.getAllAuditsByDeviceAndUser(cloudId,cloudName, device, user, offset, rows);
			auditElementList = getPageWiseAuditHistory(auditList);
			// noOfAudits is the size of this page, not the overall total, which comes from the
			// count method.
			ae.setNoOfAudits(Integer.toString(auditList.size()));

		} else if (StringUtils.isNotEmpty(user)) {
			offset = getOffset(pageNum, rows);
			auditList = auditHistoryDao.getAllAuditsByUser(cloudId,cloudName, user, offset, rows);
			auditElementList = getPageWiseAuditHistory(auditList);
			ae.setNoOfAudits(Integer.toString(auditList.size()));

		} else if (StringUtils.isNotEmpty(device)) {
			offset = getOffset(pageNum, rows);
			auditList = auditHistoryDao.getAllAuditsByDevice(cloudId,cloudName, device, offset, rows);
			auditElementList = getPageWiseAuditHistory(auditList);
			ae.setNoOfAudits(Integer.toString(auditList.size()));

		} else {
			offset = getOffset(pageNum, rows);
			auditList = auditHistoryDao.getAuditsByIndex(cloudId,cloudName, offset, rows);
			auditElementList = getPageWiseAuditHistory(auditList);
			ae.setNoOfAudits(Integer.toString(auditList.size()));
		}

		return auditElementList;
	}

	@Override
	public void cleanAuditHistoryByTimeStamp(int cloudId,String cloudName,long timeStamp) {
		auditHistoryDao.deleteRecordsBasedOnTimeStamp(cloudId,cloudName,timeStamp);
	}
	
	@Override
	public void deleteUnusualActivityRecordsBasedOnTimeStamp(int cloudId, String cloudName, long timeStamp) {
		auditHistoryDao.deleteUnusualActivityRecordsBasedOnTimeStamp(cloudId, cloudName, timeStamp);
	}

	/**
	 * Zero-based page to row offset. Example: pageNum 2 and rows 50 give 100, and page 0 starts at
	 * 0. A negative pageNum, or rows of zero or less, give 0.
	 */
	private int getOffset(int pageNum, int rows) {
		int offset = 0;
		if ((pageNum == 0) && (rows > 0)) {
			offset = 0;
		} else if (pageNum > 0 && (rows > 0)) {
			offset = ((rows * pageNum));
		}
		return offset;
	}

	/**
	 * Converts in order, one element per record; an IndexOutOfBoundsException from a conversion is
	 * logged and ends the loop, returning the elements built so far.
	 */
	private List<AuditHistoryElement> getPageWiseAuditHistory(List<AuditHistory> auditHistories) {
		List<AuditHistoryElement> auditListPageWise = new ArrayList<>();
		for (int i = 0, len = auditHistories.size(); i < len; i++) {
			try {
				addToAuditHistoryLIst(auditHistories.get(i), auditListPageWise);
			} catch (IndexOutOfBoundsException e) {
				logger.trace(" IndexOutOfBoundsException  :" + e);
				logger.error(" IndexOutOfBoundsException  :" + e.getMessage());
				break;
			}
		}
		return auditListPageWise;
	}

	/**
	 * Used for the on-screen lists. It copies the same fields as the batch version used for export
	 * except actionType, which it does not set.
	 */
	private void addToAuditHistoryLIst(AuditHistory audit, List<AuditHistoryElement> auditElementList) {
		AuditHistoryElement auditElement = new AuditHistoryElement();
		auditElement.setAction(audit.getAction());
		auditElement.setActionByUserName(audit.getActionByUserName());
		auditElement.setActionOnObject(audit.getActionOnObject());
		auditElement.setActionUsingObject(audit.getActionUsingObject());
		auditElement.setTimestamp(new Date(audit.getTimestamp()).toString());
		auditElement.setTimestampInLong(audit.getTimestamp());
		auditElement.setFileCompletePath(audit.getFileCompletePath());
		auditElement.setAdditionalInfo(audit.getAdditionalInfo());
		auditElement.setTotalNumberOfFiles(audit.getTotalNumberOfFiles());
		auditElement.setNumberOfFilesInfected(audit.getNumberOfFilesInfected());
		auditElement.setNumberOfNewFiles(audit.getNumberOfNewFiles());
		auditElement.setNumberOfFilesDeleted(audit.getNumberOfFilesDeleted());
		// an object without an extension is marked as a folder
		if (audit.getActionOnObject() != null) {
			// Example: "/docs/a.txt" gives extension "txt" and folder false; "/docs/reports" gives
			// "" and folder true. A null object leaves the folder flag unset.
			String extension = FilenameUtils.getExtension(audit.getActionOnObject());
			if (extension == null || "".equals(extension)) {
				auditElement.setFolder(true);
			} else {

				auditElement.setFolder(false);
			}

		}

		auditElementList.add(auditElement);
	}

	

	@Override
	public void saveLoginStatistic(int cloudId,String cloudName, LoginStatistic statistic) {
		loginStatisticDao.saveLoginStatistic(cloudId,cloudName,statistic);
	}

	@Override
	public void saveShareStatistic(int cloudId,String cloudName, ShareStatistic shareStatistic) {
		shareStatisticDao.saveShareStatistic(cloudId,cloudName,shareStatistic);
		
	}
	
	/**
	 * Builds one workbook with a sheet per user who has records in the range, writes it under the
	 * admin's name, and reports the outcome by HTTP status: 200 after a written file, 432 with no
	 * file when no user had records. The date strings are in MM/dd/yyyy as getStartOfDay and
	 * getEndOfDay expect.
	 */
	@Override
	public void createExcelForAuditHistory(int cloudId,List<String> users1,String startDate ,String endDate ,String historyList , String adminName, HttpServletResponse response) {
			logger.debug("Before calling query ....");
			List<String> users = users1;
			HSSFSheet firstSheet = null;
			HSSFWorkbook workbook = new HSSFWorkbook();
			boolean isSheetCreated =false;
			// historyList picks who is reported: "admins", "users" or "all" replace users1 with
			// names from userDao, and any other value, null or empty keeps users1 as passed. Null
			// entries in the DAO lists are skipped.
			if ((StringUtils.isNotEmpty(historyList)) && (historyList.equals("admins"))) {
				logger.debug("all admins..");
				List<User> usersList = userDao.getAllAdmins(cloudId,"");
				users= new ArrayList<String>();
				for (User user : usersList) {
					if(user==null) continue;
					users.add(user.getUserName());
				}
				// "AUTO" is added as a user name for admins and all, so records filed under it get
				// their own sheet; the users choice leaves it out.
				users.add("AUTO");
			}
			else if((StringUtils.isNotEmpty(historyList)) && (historyList.equals("users"))){
				logger.debug("users.....");
				List<User> usersList = userDao.getUsers(cloudId,"");
				users= new ArrayList<String>();
				for (User user : usersList) {
					if(user==null) continue;
					users.add(user.getUserName());
				}
			}
			else if((StringUtils.isNotEmpty(historyList)) && (historyList.equals("all"))){
				logger.debug("all users..");
				List<User> usersList = userDao.getAllUsers(cloudId,"",false);
				users= new ArrayList<String>();
				for (User user : usersList) {
					if(user==null) continue;
					users.add(user.getUserName());
				}
				users.add("AUTO");
			}

				// Each user restarts at row 0 and batch 0 with no sheet, so a user's rows never
				// continue on another user's sheet.
				for(String user: users) {
					int rowNum =0 ;
					logger.debug("FETCHING AH FOR USER>>...."+user);
					int skipValue = 0;
					firstSheet = null;
					List<String> usersList = new ArrayList<String>();
					usersList.add(user);
					while(true) {
						// skipValue counts the batches already fetched for this user and is passed
						// to the DAO each time; the day bounds are recomputed per call from the
						// same strings. The first empty batch ends this user, so a user with no
						// records never gets a sheet.
						List<AuditHistory> auditList = auditHistoryDao.getAllAuditsForUsersAndDuration(cloudId,user, getStartOfDay(startDate), getEndOfDay(endDate) , skipValue);
						logger.debug("after calling query ...."+auditList.size());
						if(auditList.isEmpty()) {
							logger.debug("before writing to  the Excel>>>>>>>>>>>>>>>>>>>>");
							break;
						}
						skipValue++;
						// The sheet is created on the first non-empty batch; isSheetCreated
						// records that some user produced one, which decides the 432 reply below.
						if(firstSheet==null) {
							firstSheet = workbook.createSheet(user);
							isSheetCreated = true;
						}
						List<AuditHistoryElement> auditHistoryElementsList = addToAuditHistoryLIst(auditList);
						logger.debug("Before calling create excel ...."+startDate+"startDate..."+endDate+"endDate.........");
						// createExcel drops the three heading rows when rowNum is above 0, so only
						// a user's first batch carries them. Example: a first batch of 400 records
						// fills rows 0 to 402 and returns rowNum 403, where the second batch's
						// records begin.
						Map<String ,String> map = createExcel(cloudId,auditHistoryElementsList, rowNum, workbook, firstSheet, user, startDate, endDate);
						rowNum = Integer.parseInt(map.get("rowNum"));
						String sheetName = map.get("workSheet");		
						// The sheet is looked up again by the name createExcel returned, because
						// createExcelFile may have moved on to a "user-N" sheet after reaching
						// 65,000 rows and the next batch must continue there.
						int sheetIndex = workbook.getSheetIndex(sheetName);
						firstSheet = workbook.getSheetAt(sheetIndex);
						logger.debug("sheet index>>>>>"+sheetIndex+"sheetName>>>>>"+sheetName);
						if(firstSheet != null)
						{logger.debug("After calling create excel ....row number>>"+rowNum+"fiest sheet>>>>>"+firstSheet.getSheetName());}
						else 
						{logger.debug("sheet is NULLLL>>>>>>>>>");}
					}
				}
				response.setStatus(HttpServletResponse.SC_OK);	
				// && binds tighter than ||. With or without a historyList the test reads
				// isSheetCreated, which is set if any user produced a sheet. When it holds, 432
				// replaces the 200 set above and no file is written.
				if(StringUtils.isEmpty(historyList) && !isSheetCreated  || (StringUtils.isNotEmpty(historyList) 
						&& !isSheetCreated)){
					closeWorkBook(workbook);
					response.setStatus(432);	
					return;
		}
				
		// Reached only when at least one sheet exists; the workbook is closed after the write.
		writeExcel(workbook ,adminName,"Audit_Overview_");
		closeWorkBook(workbook);
	
	}
	
	/**
	 * Same flow as createExcelForAuditHistory, but it reads unusual-activity records through
	 * getAllAuditsForUAD and saves under the "UnusualActivity_Audit_Overview_" prefix.
	 */
	@Override
	public void createExcelForAuditHistoryForUAd(int cloudId,String cloudName,List<String> users1,String startDate ,String endDate ,String historyList , String adminName, HttpServletResponse response) {
		UDAuditHistoryResponse ae = new UDAuditHistoryResponse();
		logger.debug("Before calling query ....");
		List<String> users = users1;
		HSSFSheet firstSheet = null;
		HSSFWorkbook workbook = new HSSFWorkbook();
		boolean isSheetCreated =false;
		if ((StringUtils.isNotEmpty(historyList)) && (historyList.equals("admins"))) {
			logger.debug("all admins..");
			List<User> usersList = userDao.getAllAdmins(cloudId,"");
			users= new ArrayList<String>();
			for (User user : usersList) {
				if(user==null) continue;
				users.add(user.getUserName());
			}
			users.add("AUTO");
		}
		else if((StringUtils.isNotEmpty(historyList)) && (historyList.equals("users"))){
			logger.debug("users.....");
			List<User> usersList = userDao.getUsers(cloudId,"");
			users= new ArrayList<String>();
			for (User user : usersList) {
				if(user==null) continue;
				users.add(user.getUserName());
			}
		}
		else if((StringUtils.isNotEmpty(historyList)) && (historyList.equals("all"))){
			logger.debug("all users..");
			List<User> usersList = userDao.getAllUsers(cloudId,"",false);
			users= new ArrayList<String>();
			for (User user : usersList) {
				if(user==null) continue;
				users.add(user.getUserName());
			}
			users.add("AUTO");
		}

			for(String user: users) {
				int rowNum =0 ;
				logger.debug("FETCHING AH FOR USER>>...."+user);
				int skipValue = 0;
				firstSheet = null;
				List<String> usersList = new ArrayList<String>();
				usersList.add(user);
				while(true) {
					List<UnusualDataActivityHistory> auditList = auditHistoryDao.getAllAuditsForUAD(cloudId,user, getStartOfDay(startDate), getEndOfDay(endDate) , skipValue);
					logger.debug("after calling query ...."+auditList.size());
					if(auditList.isEmpty()) {
						logger.debug("before writing to  the Excel>>>>>>>>>>>>>>>>>>>>");
						break;
					}
					skipValue++;
					if(firstSheet==null) {
						firstSheet = workbook.createSheet(user);
						isSheetCreated = true;
					}
					// Each unusual-activity record becomes an AuditHistoryElement, so the same
					// createExcel and row-building code serves both exports.
					List<AuditHistoryElement> auditHistoryElementsList = addToUnusualDataAuditHistoryLIst(auditList);
					logger.debug("Before calling create excel ...."+startDate+"startDate..."+endDate+"endDate.........");
					Map<String ,String> map = createExcel(cloudId,auditHistoryElementsList, rowNum, workbook, firstSheet, user, startDate, endDate);
					rowNum = Integer.parseInt(map.get("rowNum"));
					String sheetName = map.get("workSheet");		
					int sheetIndex = workbook.getSheetIndex(sheetName);
					firstSheet = workbook.getSheetAt(sheetIndex);
					logger.debug("sheet index>>>>>"+sheetIndex+"sheetName>>>>>"+sheetName);
					if(firstSheet != null)
					{logger.debug("After calling create excel ....row number>>"+rowNum+"fiest sheet>>>>>"+firstSheet.getSheetName());}
					else 
					{logger.debug("sheet is NULLLL>>>>>>>>>");}
				}
			}
			response.setStatus(HttpServletResponse.SC_OK);	
			if(StringUtils.isEmpty(historyList) && !isSheetCreated  || (StringUtils.isNotEmpty(historyList) 
					&& !isSheetCreated)){
				closeWorkBook(workbook);
				response.setStatus(432);	
				return;
	}
			
	writeExcel(workbook ,adminName,"UnusualActivity_Audit_Overview_");
	closeWorkBook(workbook);
	
}
    
	/**
	 * Method to closeWorkBook.
	 *
	 * @param workbook
	 */
	private void closeWorkBook(HSSFWorkbook workbook) {
		// Closing errors are logged, not thrown, so a failed close does not change the status the
		// caller has already set.
		try {
			workbook.close();
		} catch (IOException e) {
			logger.trace("IOException  "+e);
			logger.error("IOException  "+e.getMessage());
		} // Close workbook
	}

	/**
	 * Batch conversion for the export. Unlike the single-record version it copies actionType,
	 * which updateValuesToExcel needs to pick the action text and fill the Action Type column.
	 */
	private List<AuditHistoryElement> addToAuditHistoryLIst(List<AuditHistory> audits) {
		List<AuditHistoryElement> auditElementList = new ArrayList<AuditHistoryElement>();
		for(AuditHistory audit : audits){
		AuditHistoryElement auditElement = new AuditHistoryElement();
		auditElement.setAction(audit.getAction());
		auditElement.setActionByUserName(audit.getActionByUserName());
		auditElement.setActionOnObject(audit.getActionOnObject());
		auditElement.setActionUsingObject(audit.getActionUsingObject());
		auditElement.setTimestamp(new Date(audit.getTimestamp()).toString());
		auditElement.setTimestampInLong(audit.getTimestamp());
		auditElement.setFileCompletePath(audit.getFileCompletePath());
		auditElement.setAdditionalInfo(audit.getAdditionalInfo());
		auditElement.setActionType(audit.getActionType());
		auditElement.setTotalNumberOfFiles(audit.getTotalNumberOfFiles());
		auditElement.setNumberOfFilesDeleted(audit.getNumberOfFilesDeleted());
		auditElement.setNumberOfFilesInfected(audit.getNumberOfFilesInfected());
		auditElement.setNumberOfNewFiles(audit.getNumberOfNewFiles());
		if (audit.getActionOnObject() != null) {
			String extension = FilenameUtils.getExtension(audit.getActionOnObject());
			if (extension == null || "".equals(extension)) {
				auditElement.setFolder(true);
			} else {

				auditElement.setFolder(false);
			}

		}
		auditElementList.add(auditElement);
		}
		return auditElementList;
	}
	
	
	/**
	 * Maps unusual-activity records onto the audit element: the action text is fixed, the user
	 * becomes the actor and the device name the object. No file path or folder flag is set, and
	 * the action text depends on whether actiontype is 112.
	 */
	private List<AuditHistoryElement> addToUnusualDataAuditHistoryLIst(List<UnusualDataActivityHistory> audits) {
		List<AuditHistoryElement> auditElementList = new ArrayList<AuditHistoryElement>();
		for(UnusualDataActivityHistory audit : audits){
		AuditHistoryElement auditElement = new AuditHistoryElement();
		auditElement.setAction("Unusual activity detected");
		auditElement.setActionByUserName(audit.getUserName());
		auditElement.setActionOnObject(audit.getDeviceName());
		auditElement.setActionUsingObject(audit.getActionUsingObject());
		auditElement.setTimestamp(new Date(audit.getTimestamp()).toString());
		auditElement.setTimestampInLong(audit.getTimestamp());
		auditElement.setAdditionalInfo(audit.getAdditionalInfo());
		auditElement.setActionType(audit.getActiontype());
		auditElement.setTotalNumberOfFiles(audit.getTotalNumberOfFiles());
		auditElement.setNumberOfFilesDeleted(audit.getNumberOfFilesDeleted());
		auditElement.setNumberOfFilesInfected(audit.getNumberOfFilesInfected());
		auditElement.setNumberOfNewFiles(audit.getNumberOfNewFiles());
		auditElementList.add(auditElement);
		}
		return auditElementList;
	}

	/**
	 * Parses a date in MM/dd/yyyy format and returns the start of that day in
	 * milliseconds.
	 * 
	 * @param startDate
	 * @return
	 */
	public static long getStartOfDay(String startDate) {
		// Parses in the JVM default time zone with SimpleDateFormat's default lenient rules, then
		// resets the time to midnight, so the result is the first millisecond of that local day.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		java.util.Date date = null;
		try {
			date = sdf.parse(startDate);
		} catch (ParseException e) {
			logger.trace(PARSE_EXCEPTION + e);
			logger.error(PARSE_EXCEPTION + e.getMessage());
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime().getTime();
	}

	public static long getEndOfDay(String endDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		java.util.Date date = null;
		try {
			date = sdf.parse(endDate);
		} catch (ParseException e) {
			logger.trace(PARSE_EXCEPTION + e);
			logger.error(PARSE_EXCEPTION + e.getMessage());
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// 23:59:59.999 makes the bound cover the whole end day, so a start and end given as the
		// same string span that full day, from getStartOfDay's midnight to the last millisecond
		// before the next midnight.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime().getTime();
	}

	private static String getTimeZoneShortFormatwithoutTime(long milliSeonds) {
		// getDisplayName(false, SHORT) gives the short standard-time name of the default zone,
		// even on dates when daylight time is in effect, while the date itself is rendered with
		// daylight time applied.
		TimeZone toTimeZone = TimeZone.getDefault();
		DateFormat sdf = new SimpleDateFormat(DD_MM_YYYY);
		Date resultdate = new Date(milliSeonds);

		String displayName;
		 displayName = toTimeZone.getDisplayName(false, TimeZone.SHORT);
	
		 return sdf.format(resultdate) + " " + displayName;
	}
	

	/*
	 * This method creates excel sheet
	 */
	private Map<String ,String> createExcel(int cloudId, List<AuditHistoryElement> auditHistoryElementsList,
			int rowNum, HSSFWorkbook workbook, HSSFSheet firstSheet, String user,
			String startDate, String endDate) {
		// Only reached with a non-empty list, because the export loops stop at the first empty
		// batch; an empty list returns an empty map. A failure is logged and whatever map was
		// assigned before it is returned.
		Map<String ,String> map = new HashMap<>(); 
		if (!auditHistoryElementsList.isEmpty()) {
			try {
				logger.debug("before updating the workbook>>>>>>>>>>>>>>>>");
				// reportDate is taken per batch, so each batch's title row has its own time; only
				// the first batch's title is kept.
				List<List> recordToAdd = updateValuesToExcel(auditHistoryElementsList, System.currentTimeMillis(),
						startDate, endDate);
				// For later batches rows 0 to 2 of the result are the title, date range and column
				// headers the sheet already holds, so they are removed before writing.
				if (rowNum > 0) {
					recordToAdd.subList(0, 3).clear();
				}
				logger.debug("After updating the workbook>>>>>>>>>>>>>>>>");
				logger.debug(" before clearing the audithstory list ...");
				// The caller builds a fresh list per batch, so clearing it here only releases
				// those elements once their rows exist.
				auditHistoryElementsList.clear();
				logger.debug(" after  clearing the audithstory list ...");
				map = createExcelFile(recordToAdd, workbook, rowNum, firstSheet, user);
				logger.debug(" After creating excel for overview first sheet>>> ..." + firstSheet.getSheetName());
				return map;
			} catch (Exception e) {
				logger.trace(EXCEPTION + e);
				logger.error(EXCEPTION + e.getMessage());
			}

		}
		return map;

	}

	/*
	 * This method builds the report rows for the audit history
	 */
	private static List<List> updateValuesToExcel(List<AuditHistoryElement> auditHistoryElementList, long reportDate,
			String startDate, String endDate) {
		// Every call yields a title row, a date-range row and a column-header row ahead of the
		// records, and the caller calls once per batch. createExcel drops these rows for every
		// batch after a user's first, and createExcelFile styles them only at rows 0 to 2.
		List<List> recordToAdd = new ArrayList<List>();
		List<String> headerRow = new ArrayList<String>();
		headerRow.add("User Name");
		headerRow.add("Date");
		headerRow.add("Action");
		headerRow.add("Action Type");
		List<String> headerRow1 = new ArrayList<String>();
		// Title row: the report time with date, time of day and the short zone name.
		headerRow1.add("Report generated on " + getTimeZoneShortFormat(reportDate));
		recordToAdd.add(headerRow1);
		StringBuilder sb = new StringBuilder();
		List<String> userInputsRow = new ArrayList<String>();
		// The range text needs both dates; if either is empty the row is still added with an empty
		// string, so the column headers stay at row 2.
		if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)) {
			sb.append(
					fromDate + getTimeZoneShortFormatwithoutTime(getStartOfDay(startDate)) + "   " + toDate + getTimeZoneShortFormatwithoutTime(getEndOfDay(endDate)));
		}
		userInputsRow.add(sb.toString());
		recordToAdd.add(userInputsRow);
		recordToAdd.add(headerRow);
		for (AuditHistoryElement auditHistoryElement : auditHistoryElementList) {
			List<String> firstRow = new ArrayList<String>();
			firstRow.add(auditHistoryElement.getActionByUserName());
			firstRow.add(getDate(auditHistoryElement.getTimestampInLong()));
			String action = StringUtils.EMPTY;
			// Action type 112 reads as the action, the user and device, any additional info, then
			// the four file counts in parentheses. Example: counts 10, 2, 1 and 3 end the text
			// with "( Total number of files : 10, Number of files infected : 2, Number of files
			// deleted  : 1, Number of new files : 3 )".
			if(auditHistoryElement.getActionType() == 112) {
			    action = auditHistoryElement.getAction() +
				            " for user " + auditHistoryElement.getActionByUserName() +
				            " and device " + auditHistoryElement.getActionOnObject();
				if(!org.springframework.util.StringUtils.isEmpty(auditHistoryElement.getAdditionalInfo()))
		            action = action + auditHistoryElement.getAdditionalInfo();
				
		        action = action + "( Total number of files : " + auditHistoryElement.getTotalNumberOfFiles() + 
				        ", Number of files infected : " + auditHistoryElement.getNumberOfFilesInfected()+ 
				        ", Number of files deleted  : " + auditHistoryElement.getNumberOfFilesDeleted() +
				        ", Number of new files : " + auditHistoryElement.getNumberOfNewFiles() + " )"; 
			} else {
	            // Other types read as actor, action, object, then additional info, the last two
	            // only when present. Example: actor "ann", action "uploaded" and object
	            // "/docs/a.txt" give "ann uploaded /docs/a.txt".
	            action = auditHistoryElement.getActionByUserName() + " " + auditHistoryElement.getAction() + " ";
	
	            if(!StringUtils.isEmpty(auditHistoryElement.getActionOnObject()))
	                action = action + auditHistoryElement.getActionOnObject();
	
	            if(!org.springframework.util.StringUtils.isEmpty(auditHistoryElement.getAdditionalInfo()))
	                action = action + auditHistoryElement.getAdditionalInfo();
			} 
			// Appended for every type; with actionUsingObject "PORTAL" the example above becomes
			// "ann uploaded /docs/a.txt using PORTAL".
			if(!StringUtils.isEmpty(auditHistoryElement.getActionUsingObject()))
				action = action + " using " + auditHistoryElement.getActionUsingObject();

			firstRow.add(action);
			String actionType = StringUtils.EMPTY;
			// An actionType of 0 leaves the Action Type column empty instead of asking
			// PCActionTypes for a name.
			if(auditHistoryElement.getActionType() != 0)
			    actionType= PCActionTypes.getActionType(auditHistoryElement.getActionType());
			firstRow.add(actionType);
			recordToAdd.add(firstRow);

		}
		return recordToAdd;

	}

	private static String getDate(long dateVal) {
		String date = "";
		try {
			// Formats in the JVM default time zone with seconds and no zone label; the record rows
			// use it, while the title row adds the zone.
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			Date dateD = new Date(dateVal);
			date = df2.format(dateD);
		} catch (NumberFormatException e) {
			logger.trace("NumberFormatException  " + e.getMessage());
			logger.error("NumberFormatException  " + e);
		}
		return date;
	}

	private static String getTimeZoneShortFormat(long milliSeonds) {
		TimeZone toTimeZone = TimeZone.getDefault();
		DateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date resultdate = new Date(milliSeonds);

		String displayName;
		 displayName = (toTimeZone.getDisplayName(false, TimeZone.SHORT));

		return sdf.format(resultdate) + " " + displayName;
	}

	/*
	 * This method creates excel file
	 */
	Map<String,String> createExcelFile(List<List> l1, HSSFWorkbook workbook, int rownum1, HSSFSheet firstSheet1,
			String user) throws Exception {
		// Writes each row list as one sheet row starting at rownum1 and returns the next free row
		// and the sheet last written, which the export loop feeds back in for the next batch.
		// Styling depends on the absolute row number, so headings are styled only when a batch
		// starts at row 0.
		HSSFSheet firstSheet = firstSheet1;
		int rownum = rownum1;
		Map<String ,String> map = new HashMap<String ,String>();
		try {
			int rowLimit = 0;
			int additionalPage = 1;
			logger.debug("Row Number>>>>>>" + rownum);
			for (int j = 0; j < l1.size(); j++) {
				// An .xls sheet holds at most 65,536 rows, so once rownum reaches 65,000 the rows
				// continue on a new sheet named after the user with "-1", "-2" and so on appended.
				// additionalPage is a local, so names already in the workbook are skipped.
				if (rownum >= 65000) {
					while (workbook.getSheet(user+"-"+additionalPage) != null) {
						additionalPage++;
					}
					firstSheet = workbook.createSheet(user+"-"+additionalPage);
					additionalPage++;
					rowLimit=0;
					rownum=3;// the new sheet continues below the header rows
				}
				// Each list entry becomes one row; its strings fill columns A onward in order.
				HSSFRow row = firstSheet.createRow(rownum);
				List<String> l2 = l1.get(j);
				for (int k = 0; k < l2.size(); k++) {
					Cell cell = row.createCell(k);
					cell.setCellValue(l2.get(k));

					// Rows 0 and 1 each hold a single cell, the title and the date range, so each
					// merge and style is applied once per sheet. A new style and font are made per
					// styled cell.
					if (rownum == 0) {
						HSSFCellStyle cellStyle = workbook.createCellStyle();
						cellStyle.setFillForegroundColor(HSSFColor.GREY_40_PERCENT.index);
						cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
						HSSFFont font = workbook.createFont();
						font.setFontName(HSSFFont.FONT_ARIAL);
						font.setFontHeightInPoints((short) 12);
						font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
						cellStyle.setFont(font);
						cell.setCellStyle(cellStyle);
						firstSheet.addMergedRegion(CellRangeAddress.valueOf("A1:C1"));
						CellUtil.setAlignment(cell,workbook, HSSFCellStyle.ALIGN_CENTER);

					}
					if (rownum == 1) {
						HSSFCellStyle cellStyle = workbook.createCellStyle();
						cellStyle.setFillForegroundColor(HSSFColor.GREY_40_PERCENT.index);
						cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
						HSSFFont font = workbook.createFont();
						font.setFontName(HSSFFont.FONT_ARIAL);
						font.setFontHeightInPoints((short) 12);
						font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
						cellStyle.setFont(font);
						cell.setCellStyle(cellStyle);
						firstSheet.addMergedRegion(CellRangeAddress.valueOf("A2:C2"));
						CellUtil.setAlignment(cell,workbook, HSSFCellStyle.ALIGN_CENTER);
					}
					// Row 2 is the four column headers, each given a gold fill and bold 10-point
					// Arial.
					if (rownum == 2) {
						HSSFCellStyle cellStyle = workbook.createCellStyle();
						cellStyle.setFillForegroundColor(IndexedColors.GOLD.index);
						cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
						HSSFFont font = workbook.createFont();
						font.setFontName(HSSFFont.FONT_ARIAL);
						font.setFontHeightInPoints((short) 10);
						font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
						cellStyle.setFont(font);
						cell.setCellStyle(cellStyle);
					}
				}
				rownum++;
				// The map is rewritten after every row, so it always holds the next free row and
				// the sheet in use, and an exception records where writing stopped. An empty l1
				// returns an empty map.
				map.put("rowNum", Integer.toString(rownum));
				map.put("workSheet", firstSheet.getSheetName());
				rowLimit++;
			}
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			map.put("rowNum", Integer.toString(rownum));
			map.put("workSheet", firstSheet.getSheetName());
		}
		return map;
	}

	/**
	 * The file goes to <mount point>/bkpOverview/<prefix><name>.xls. Example: prefix
	 * "Audit_Overview_" and name "admin1" give "Audit_Overview_admin1.xls", and a later export for
	 * the same name overwrites it. A failed write is logged and rethrown as an unchecked
	 * exception, so the caller does not report success.
	 */
	void writeExcel(HSSFWorkbook workbook ,String name,String fileName) {
		// mkdirs creates any missing parent folders and does nothing when the folder already
		// exists.
		new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint() + "/bkpOverview").mkdirs();
		try (FileOutputStream fos = new FileOutputStream(
				new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint() + "/bkpOverview/" + fileName + name + ".xls"))) {
			HSSFCellStyle hsfstyle = workbook.createCellStyle();
			hsfstyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			hsfstyle.setFillBackgroundColor((short) 245);
			workbook.write(fos);
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			throw new IllegalStateException(EXCEPTION + e.getMessage(), e);
		}
	}

	@Override
	public long getAllAuditHistoryTotalCount(int cloudId,String cloudName,String user, String device) {
		// Mirrors the branching of getAllAuditHistory, so a count and a page requested with the
		// same user and device describe the same set.
		if (StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(device)) {

			return auditHistoryDao.getAllAuditsCountByDeviceAndUser(cloudId,cloudName,device, user);

		} else if (StringUtils.isNotEmpty(user)) {

			return auditHistoryDao.getAllAuditsCountByUser(cloudId,cloudName,user);

		} else if (StringUtils.isNotEmpty(device)) {

			return auditHistoryDao.getAllAuditsCountByDevice(cloudId,cloudName,device);

		} else {

			return auditHistoryDao.getAuditsCountByIndex(cloudId,cloudName);
		}

	}

	@Override
	public void saveStatisticToDatabase(int cloudId,String cloudName,String action, String actionByUser, String actionOnUser, String actionUsingObject,
			long timeStamp) {
		// Sets no action type, path or mini-cloud data; only action, actor, object, using object
		// and timestamp are stored.
		AuditHistory audit = new AuditHistory();
		audit.setAction(action);
		audit.setActionByUserName(actionByUser);
		audit.setActionOnObject(actionOnUser);
		audit.setTimestamp(timeStamp);
		audit.setActionUsingObject(actionUsingObject);
		auditHistoryDao.saveAudit(cloudId,cloudName,audit);
		
	}

	@Override
	public List<AuditHistoryElement> getAuditHistoryForSyncFailedFiles(int cloudId, String cloudName, int pageNum,
			int rows, String user, String device, AuditHistoryResponse ae) {
		List<AuditHistory> auditList = null;
		List<AuditHistoryElement> auditElementList = null;
		int offset = 0;
		logger.debug("....useranddevice audit..." + user);
		// Both branches call the same DAO query, passing device even when it is empty. With an
		// empty user neither branch runs: the method returns null and ae keeps its previous count.
		if (StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(device)) {
			offset = getOffset(pageNum, rows);
			auditList = auditHistoryDao.getAuditsByDeviceAndUserForSyncFailedFiles(cloudId,cloudName, device, user, offset, rows);
			auditElementList = getPageWiseAuditHistory(auditList);
			ae.setNoOfAudits(Integer.toString(auditList.size()));

		} else if (StringUtils.isNotEmpty(user)) {
			offset = getOffset(pageNum, rows);
			auditList = auditHistoryDao.getAuditsByDeviceAndUserForSyncFailedFiles(cloudId,cloudName,  device, user, offset, rows);
			auditElementList = getPageWiseAuditHistory(auditList);
			ae.setNoOfAudits(Integer.toString(auditList.size()));
		
		}
		return auditElementList;
	}

	@Override
	public long getAuditHistoryTotalCountForSyncFailedFiles(int cloudId,String cloudName, String user, String device) {
		return auditHistoryDao.getAuditHistoryTotalCountForSyncFailedFiles(cloudId,cloudName ,  device, user);		
	}

	@Override
	public List<AuditHistoryElement> getAllMCAuditHistory(int cloudId, String cloudName, int pageNum, int rows,
			List<String> mcList, String startDate, String toDate, AuditHistoryResponse ae) {
		List<AuditHistory> auditList = null;
		List<AuditHistoryElement> auditElementList = null;
		int offset = 0;
		// A null or empty mcList falls back to the query across all mini-clouds for the date
		// range; getAllMCAuditHistoryTotalCount branches the same way.
		if (!CollectionUtils.isEmpty(mcList)) {
			offset = getOffset(pageNum, rows);
			auditList = auditHistoryDao.getAllAuditsByMC(cloudId, mcList, startDate, toDate, offset, rows);
			auditElementList = getPageWiseAuditHistory(auditList);
			ae.setNoOfAudits(Integer.toString(auditList.size()));
		} else {
			offset = getOffset(pageNum, rows);
			auditList = auditHistoryDao.getAuditsByMCIndex(cloudId, startDate, toDate, offset, rows);
			auditElementList = getPageWiseAuditHistory(auditList);
			ae.setNoOfAudits(Integer.toString(auditList.size()));
		}
	
		return auditElementList;
	}

	@Override
	public long getAllMCAuditHistoryTotalCount(int cloudId, List<String> mcList, String startDate, String toDate) {
		if (!CollectionUtils.isEmpty(mcList)) {

			return auditHistoryDao.getAllAuditsCountByMC(cloudId, mcList, startDate, toDate);

		}
		else {
			return auditHistoryDao.getAuditsCountByMCIndex(cloudId, startDate, toDate);
		}
	}

	@Override
    public void saveStatisticToDatabaseForMC(int cloudId,String cloudName, String action, String actionByUser, String actionOnUser, String actionUsingObject,
            long timeStamp, int actionType, String mcName) {
        AuditHistory audit = new AuditHistory();
        if (!StringUtils.isEmpty(mcName)) {
            if (mcName.startsWith("_mc_")) {
                mcName = mcName.replaceFirst("_mc_", "");
            }
            actionOnUser = actionOnUser + " inside minicloud " + mcName;
        }
        audit.setAction(action);
        audit.setActionByUserName(actionByUser);
        audit.setActionOnObject(actionOnUser);
        audit.setTimestamp(timeStamp);
        audit.setActionUsingObject(actionUsingObject);
        audit.setActionType(actionType);
        if (!StringUtils.isEmpty(mcName)) {
            audit.setMiniCloud(true);
            // mcName was already stripped above, so this check only removes a second leading
            // "_mc_", as in "_mc__mc_x" ending as "x".
            if (mcName.startsWith("_mc_")) {
                mcName = mcName.replaceFirst("_mc_", "");
            }
            audit.setMcName(mcName);
        }
        auditHistoryDao.saveAudit(cloudId,cloudName,audit);
    }

    @Override
    public void saveStatisticToDatabaseForMC(int cloudId,String cloudName, String action, String actionByUser, String actionOnUser, String actionUsingObject,
            long timeStamp, String fileCompletePath, String additionalInfo, int actionType, String mcName) {
        // Same prefix stripping and suffix as the other mini-cloud overloads, then the path join
        // in createAuditHistory plus additionalInfo; the stored object ends with " inside
        // minicloud <name>".
        if (!StringUtils.isEmpty(mcName)) {
            if (mcName.startsWith("_mc_")) {
                mcName = mcName.replaceFirst("_mc_", "");
            }
            actionOnUser = actionOnUser + " inside minicloud " + mcName;
        }
        AuditHistory audit = createAuditHistory(action, actionByUser, actionOnUser, actionUsingObject, timeStamp,
                fileCompletePath, actionType);
        audit.setAdditionalInfo(additionalInfo);
        if (!StringUtils.isEmpty(mcName)) {
            audit.setMiniCloud(true);
            if (mcName.startsWith("_mc_")) {
                mcName = mcName.replaceFirst("_mc_", "");
            }
            audit.setMcName(mcName);
        }
        auditHistoryDao.saveAudit(cloudId,cloudName,audit);
    }

	@Override
	public User getUserDetails(int cloudId, String cloudName, String userName) {
		return userDao.getUserByUserName(cloudId, userName);
	}

	@Override
	public long getUnusualActivityCount(int cloudId, String cloudName, String deviceName, String userName,boolean active,boolean OnlyRansomewarepossibilities,boolean isAuditHistory) {
		return auditHistoryDao.getUnusualActivityCount(cloudId,cloudName,deviceName,userName,active,OnlyRansomewarepossibilities,isAuditHistory);
	}

	@Override
	public List<UnusualDataActivityHistoryElement> getAllUnusualActivitiesForDevice(int cloudId, String cloudName,
			int pageNum, int rows, String user, String device, UDAuditHistoryResponse ae,boolean isActiveDetailsOnly,boolean OnlyRansomewarepossibilities,boolean isAuditHistory) 
	{
		List<UnusualDataActivityHistory> auditList = null;
		List<UnusualDataActivityHistoryElement> auditElementList = null;
		int offset = 0;
		logger.debug("....useranddevice audit..." + user);
			// No filter branching here: user, device and the three flags go straight to the DAO,
			// and noOfAudits is this page's size.
			offset = getOffset(pageNum, rows);
			auditList = auditHistoryDao.getAllUnusualActivitiesForDevice(cloudId,cloudName, device, user, offset, rows,isActiveDetailsOnly ,OnlyRansomewarepossibilities,isAuditHistory);
			logger.debug("audit list size........."+auditList.size());
			auditElementList = getPageWiseUnusualDataActivityAuditHistory(auditList,cloudId,cloudName);
			logger.debug("........."+auditElementList.size());
			ae.setNoOfAudits(Integer.toString(auditList.size()));

		
		
		return auditElementList;
	}
	
	
	/**
	 * Converts in order; each record costs one device lookup in
	 * addToUnusualDataActivityAuditHistoryLIst.
	 */
	private List<UnusualDataActivityHistoryElement> getPageWiseUnusualDataActivityAuditHistory(List<UnusualDataActivityHistory> auditHistories, int cloudId,String cloudName) {
		List<UnusualDataActivityHistoryElement> auditListPageWise = new ArrayList<>();
		for (int i = 0, len = auditHistories.size(); i < len; i++) {
			try {
				addToUnusualDataActivityAuditHistoryLIst(auditHistories.get(i), auditListPageWise,cloudId, cloudName);
			} catch (IndexOutOfBoundsException e) {
				logger.trace(" IndexOutOfBoundsException  :" + e);
				logger.error(" IndexOutOfBoundsException  :" + e.getMessage());
				break;
			}
		}
		return auditListPageWise;
	}

	private void addToUnusualDataActivityAuditHistoryLIst(UnusualDataActivityHistory audit,
			List<UnusualDataActivityHistoryElement> auditElementList,int cloudId,String cloudName) 
	{
		UnusualDataActivityHistoryElement auditElement = new UnusualDataActivityHistoryElement();
		// The device is looked up by the record's UUID to fill the quarantine flag shown with each
		// event.
		Device deviceInfo = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, audit.getDeviceUUID());
		// copyProperties copies each readable property whose name and type match a writable one on
		// the element; the setters after it set fields explicitly, including the time as text, the
		// id converted with toString and the device's quarantine flag.
		BeanUtils.copyProperties(audit, auditElement);
		auditElement.setAlertType(audit.getAlertType());
		auditElement.setUserName(audit.getUserName());
		auditElement.setDeviceName(audit.getDeviceName());
		auditElement.setActionUsingObject(audit.getActionUsingObject());
		auditElement.setTime(new Date(audit.getTimestamp()).toString());
		auditElement.setTimestamp(audit.getTimestamp());
		auditElement.setBackupStartTimestamp(audit.getBackupStartTimestamp());
		auditElement.setActive(audit.isActive());
		auditElement.setNumberOfFilesInfected(audit.getNumberOfFilesInfected());
		auditElement.setTotalNumberOfFiles(audit.getTotalNumberOfFiles());
		auditElement.setAdditionalInfo(audit.getAdditionalInfo());
		auditElement.setId(audit.getId().toString());
		auditElement.setOsType(audit.getOsType());
		auditElement.setDeviceUUID(audit.getDeviceUUID());
		auditElement.setBatchId(audit.getBatchId());
		auditElement.setNumberOfFilesDeleted(audit.getNumberOfFilesDeleted());
		auditElement.setNumberOfNewFiles(audit.getNumberOfNewFiles());
		auditElement.setDevicequarantined(deviceInfo.isQuarantineDevice());
		auditElement.setActiontype(audit.getActiontype());
	
		auditElementList.add(auditElement);
	}
	
	@Override
	public void updateUnusualActivityaction(String id, String action,int cloudId, String cloudName, HttpServletResponse response,String actionByUserName,String deviceUUID) 
	{
		logger.debug("action..........."+action);
		// The device is fetched before the action is examined; every branch uses it for the audit
		// text, and the device actions update it.
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
		long timeStamp = System.currentTimeMillis();
		// Actions match case-insensitively. "ignore" marks the event inactive and "activate"
		// active; both fetch the event first to put its backup start time in the audit text.
		if (action.equalsIgnoreCase("ignore"))
		{	
			logger.debug("inside action ignore");
			UnusualDataActivityHistory UdaEvent = auditHistoryDao.getEventBasedOnId(id, cloudId);
			auditHistoryDao.updateUnusualActivityaction(id,cloudId,false);
			// The backup start time is appended with getDate straight after the device name, in
			// dd-MMM-yyyy HH:mm:ss form, with no separator between them.
			saveStatisticToDatabase(cloudId,cloudName,"resolved Unusual Activity Event",actionByUserName,"of user "+device.getUserName()+" and device "+device.getDeviceName()+getDate(UdaEvent.getBackupStartTimestamp()),"PORTAL",timeStamp,PCActionTypes.UNUSUAL_ACTIVITY_ACTION.getActionTypeValue());	
		}
		 // This if is separate from the one above, so after "ignore" the chain below is still
		 // tested; none of its names match "ignore", so nothing more happens. A value matching no
		 // name does nothing and writes no audit record.
		 if (action.equalsIgnoreCase("activate"))
		 {
			logger.debug("inside action activate");
			UnusualDataActivityHistory UdaEvent = auditHistoryDao.getEventBasedOnId(id, cloudId);
			auditHistoryDao.updateUnusualActivityaction(id,cloudId,true);
			saveStatisticToDatabase(cloudId,cloudName,"activated Unusual Activity Event",actionByUserName,"of user "+device.getUserName()+" and device "+device.getDeviceName()+getDate(UdaEvent.getBackupStartTimestamp()),"PORTAL",timeStamp,PCActionTypes.UNUSUAL_ACTIVITY_ACTION.getActionTypeValue());
		 }
		 else if (action.equalsIgnoreCase("disableDevice"))
		 { 
			 logger.debug("inside action disabledevice");			
			// disableDevice and enableDevice set the quarantine flag that the unusual-activity
			// list reports for the device, then save the whole device.
			device.setQuarantineDevice(true);
			deviceDao.updateDevice(cloudId,device);	
			saveStatisticToDatabase(cloudId,cloudName,"Disable Device",actionByUserName,"of user "+device.getUserName()+" and device "+device.getDeviceName(),"PORTAL",timeStamp,PCActionTypes.UNUSUAL_ACTIVITY_ACTION.getActionTypeValue());
		 }
		 else if (action.equalsIgnoreCase("enableDevice"))
		 { 
			 logger.debug("inside action disabledevice");			
			device.setQuarantineDevice(false);
			deviceDao.updateDevice(cloudId,device);	
			saveStatisticToDatabase(cloudId,cloudName,"Enable Device",actionByUserName,"of user "+device.getUserName()+" and device "+device.getDeviceName(),"PORTAL",timeStamp,PCActionTypes.UNUSUAL_ACTIVITY_ACTION.getActionTypeValue());
		 }
		 else if (action.equalsIgnoreCase("getLogs"))
		 { 
			 EventHub eventHub = new EventHub();	
			 eventHub.setActionBy(actionByUserName);
			 eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
			 eventHub.setActionToUserName(device.getUserName());
			 eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION.PULL_HISTORICAL_LOGS.toString());
			 eventHub.setActionToDeviceUUID(device.getDeviceUUID());
			 // getLogs reads the existing hub actions for this user and device and adds a
			 // historical-log pull only when none of them already has that action, followed by a
			 // backup policy refresh. The "Pulled logs" audit record is written either way.
			 List<EventHub> eventHubList=EventHubDao.getActionsByUserNameAndActionByDeviceUUID(cloudId, cloudName, eventHub);
			 List<String> actionsFromDb = eventHubList.stream()
			            .filter(line -> Objects.nonNull(line.getAction()))
			            .map(line -> line.getAction())
			            .collect(Collectors.toList());
			 boolean iseventexist=false;
			 // Actions are compared by name, ignoring case; null names were filtered out above.
			 for( String actionName: actionsFromDb)
			 {
				 if (actionName.equalsIgnoreCase(PCHelperConstant.EVENTHUB_ACTION.PULL_HISTORICAL_LOGS.toString())) 
				 {
						 logger.debug("event alredy exits.....");		
						 iseventexist = true;
						 break;
				 }
			 }
			 if (!iseventexist) 
			 {
				 EventHubDao.saveAction(cloudId, cloudName,eventHub);
				// To trigger Backup Refresh
				 eventHub = new EventHub();	
				 eventHub.setActionBy(actionByUserName);
				 eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
				 eventHub.setActionToUserName(device.getUserName());
				 eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION.BACKUPPOLICY_REFRESH.toString());
				 eventHub.setActionToDeviceUUID(device.getDeviceUUID());
				 EventHubDao.saveAction(cloudId, cloudName,eventHub);
			 }
			saveStatisticToDatabase(cloudId,cloudName,"Pulled logs",actionByUserName,"of user "+device.getUserName()+" and device "+device.getDeviceName(),"PORTAL",timeStamp,PCActionTypes.UNUSUAL_ACTIVITY_ACTION.getActionTypeValue());
		 }
		 else if (action.equalsIgnoreCase("ignoreall"))
		 {
			// ignoreall clears the active flag on the device's events in one DAO call; no single
			// event is fetched, so its audit text carries no backup time.
			auditHistoryDao.updateAllUnusualActivities(deviceUUID,cloudId,false);
			saveStatisticToDatabase(cloudId,cloudName,"resolved all Unusual Activity Event",actionByUserName,"of user "+device.getUserName()+" and device "+device.getDeviceName(),"PORTAL",timeStamp,PCActionTypes.UNUSUAL_ACTIVITY_ACTION.getActionTypeValue());
		 }
	}

	@Override
	public void saveUnusualStatisticToDatabase(int cloudId, String cloudName, String alertType, long numberOfFilesInfected, String userName,
			String deviceName, String actionUsingObject, long timeStamp, int actionType, String totalNumberOfFiles, long backupStartTimeStamp,
			String deviceUUID, String osType, boolean possibleRansomeware, String batchId,boolean encryptedFilesDetected,boolean deletedFilesDetected,
			boolean newFilesDetected,long numberOfFilesDeleted,long numberOfNewFiles,boolean modifiedFilesDetected,long numberOfmodifiedfiles)
	{
		
		// New unusual-activity records start active; updateUnusualActivityaction later changes
		// that flag on ignore, activate or ignoreall.
		UnusualDataActivityHistory audit = new UnusualDataActivityHistory();
		audit.setAlertType(alertType);
		audit.setNumberOfFilesInfected(numberOfFilesInfected);
		audit.setUserName(userName);
		audit.setDeviceName(deviceName);
		audit.setTimestamp(timeStamp);
		audit.setActionUsingObject(actionUsingObject);
		audit.setActiontype(actionType);
		audit.setActive(true);
		audit.setBackupStartTimestamp(backupStartTimeStamp);
		audit.setTotalNumberOfFiles(totalNumberOfFiles);
		audit.setDeviceUUID(deviceUUID);	
		audit.setOsType(osType);
		audit.setPossibleRansomeware(possibleRansomeware);
		audit.setBatchId(batchId);
		audit.setNumberOfFilesDeleted(numberOfFilesDeleted);
		audit.setNumberOfNewFiles(numberOfNewFiles);
		audit.setEncryptedFilesDetected(encryptedFilesDetected);
		audit.setDeletedFilesDetected(deletedFilesDetected);
		audit.setNewFilesDetected(newFilesDetected);
		audit.setModifiedFilesDetected(modifiedFilesDetected);
		audit.setNumberOfFilesmodified(numberOfmodifiedfiles);
		auditHistoryDao.saveAudit(cloudId,cloudName,audit);
		AuditHistory audit1;
		audit1 = new AuditHistory();
		
	}

	@Override
	public void saveStatisticToDatabaseForUDA(int cloudId, String cloudName, String alertType,long numberOfFilesInfected,
			String userName, String deviceName, String actionUsingObject, long timeStamp, int actionType,String totalNumberOfFiles,long backupStartTimeStamp,String deviceUUID,String osType,boolean possibleRansomeware,
			String batchId,boolean encryptedFilesDetected,boolean deletedFilesDetected,boolean newFilesDetected,long numberOfFilesDeleted,long numberOfNewFiles, long numberOfmodifiedFiles) {
		// Writes an ordinary audit-history row for a detection, with fixed action text and
		// "Endpoint" as the using object, so it shows in the regular lists and the export next to
		// other events, apart from the UnusualDataActivityHistory row that
		// saveUnusualStatisticToDatabase stores.
		AuditHistory audit = new AuditHistory();
		audit.setActionByUserName(userName);
		audit.setActionType(actionType);
		audit.setActionOnObject(deviceName);
		audit.setActionUsingObject("Endpoint");
		audit.setTimestamp(timeStamp);
		audit.setAction("Unusual activity detected");
		audit.setTotalNumberOfFiles(totalNumberOfFiles);
		audit.setNumberOfFilesDeleted(numberOfFilesDeleted);
		audit.setNumberOfNewFiles(numberOfNewFiles);
		audit.setNumberOfFilesInfected(numberOfFilesInfected);
		audit.setNumberOfFilesmodified(numberOfmodifiedFiles);
		auditHistoryDao.saveAudit(cloudId,cloudName,audit);
	}

	@Override
	public ApiGateWayProperties getApiGateWayProperties(int cloudId) {
		return EventHubDao.getApiGateWayProperties(cloudId);
	}
}
