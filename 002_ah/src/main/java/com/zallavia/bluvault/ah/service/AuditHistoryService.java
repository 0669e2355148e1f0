package com.zallavia.bluvault.ah.service;

import com.zallavia.paracloud.element.AuditHistoryElement;
import com.zallavia.paracloud.element.UnusualDataActivityHistoryElement;
import com.zallavia.paracloud.element.response.AuditHistoryResponse;
import com.zallavia.paracloud.element.response.UDAuditHistoryResponse;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.LoginStatistic;
import com.zallavia.pcbd.domain.ShareStatistic;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Contract for audit history: it records login, file, share and unusual-data-activity events per
 * cloud and reads them back as pages, counts or spreadsheet exports. Several save methods share
 * the name saveStatisticToDatabase and differ only in their trailing parameters, so changing one
 * parameter type can send existing calls to a different overload.
 */
public interface AuditHistoryService {

	/**
	 * Save login related audit statistics of user into database
	 * 
	 * @param cloudId
	 * @param userName
	 * @param deviceId
	 * @param deviceName
	 * @param ipAddress
	 * @param dateAndTime
	 * @param action
	 * @param status
	 * @param message
	 */
	void saveStatisticToDatabase(int cloudId, String cloudName, String userName,
			String deviceId, String deviceName, String ipAddress,
			long dateAndTime, int action, boolean status, String message);

	/**
	 * save file operation related audit statistics of user into database
	 * 
	 * @param cloudId
	 * @param userName
	 * @param deviceId
	 * @param deviceName
	 * @param ipAddress
	 * @param dateAndTime
	 * @param filename
	 * @param action
	 */
	void saveStatisticToDatabase(int cloudId, String cloudName, String userName,
			String deviceId, String deviceName, String ipAddress,
			long dateAndTime, String filename, int action);

	/**
	 * Save download file from trash bin or missing files have been downloaded
	 */
	void saveStatisticToDatabase(int cloudId, String cloudName, String userName,
			String deviceId, String deviceName, String ipAddress,
			long dateAndTime);

	/**
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param startIndex
	 * @param pageSize
	 * @return
	 */
	List<AuditHistoryElement> getAllAuditHistory(int cloudId, String cloudName, int startIndex,
			int pageSize, String states, String sort,
			AuditHistoryResponse auditHistoryResponse);

	/**
	 * clean audit history of user using date
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param currentDate
	 */
	void cleanAuditHistoryByTimeStamp(int cloudId, String cloudName, long currentDate);

	/**
	 * Takes a ready-built LoginStatistic instead of the loose fields that the
	 * saveStatisticToDatabase overloads accept.
	 */
	void saveLoginStatistic(int cloudId, String cloudName, LoginStatistic loginStatistics);

	/**
	 * Save shared file statistics
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param statistics
	 */
	void saveShareStatistic(int cloudId, String cloudName, ShareStatistic statistics);

	/**
	 * 
	 * @param cloudId
	 * @param cloudNames
	 * @param startDate
	 * @param endDate
	 * @param state
	 * @param sort
	 * @param response
	 */
	public void createExcelForAuditHistory(int cloudId, List<String> cloudNames, String startDate,
			String endDate, String state, String sort, HttpServletResponse response);

	/**
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param states
	 * @param sort
	 * @return
	 */
	long getAllAuditHistoryTotalCount(int cloudId, String cloudName, String states, String sort);
	
	/**
	 * This has the same leading parameters as the login overload but no status and no message. A
	 * call ending in (long, int) binds here, while one ending in (long, int, boolean, String)
	 * binds to the login variant.
	 */
	void saveStatisticToDatabase(int cloudId, String cloudName, String userName,
			String deviceId, String deviceName, String ipAddress,
			long dateAndTime, int action);

	/**
	 * Here status is an int, whereas the login overload takes a boolean. A call ending in (long,
	 * String, int) binds to the file-operation overload instead, so the extra nodeId String is
	 * what selects this one.
	 */
	void saveStatisticToDatabase(int cloudId, String cloudName, String userName, String deviceId, String deviceName, String ipAddress, 
			long dateAndTime, String fileName, String nodeId, int status);
	
	

	/**
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param startIndex
	 * @param pageSize
	 * @param states
	 * @param sort
	 * @param auditHistoryResponse
	 * @return
	 */
	public List<AuditHistoryElement> getAuditHistoryForSyncFailedFiles(int cloudId, String cloudName, int startIndex,
			int pageSize, String states, String sort, AuditHistoryResponse auditHistoryResponse);

	/**
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param states
	 * @param sort
	 * @return
	 */
	public long getAuditHistoryTotalCountForSyncFailedFiles(int cloudId, String cloudName, String states,
			String sort);

	/**
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param userName
	 * @param deviceId
	 * @param deviceName
	 * @param ipAddress
	 * @param dateAndTime
	 * @param fileName
	 * @param action
	 * @param message
	 */
	void saveStatisticToDatabaseForSyncFailedFiles(int cloudId, String cloudName, String userName,
			String deviceId, String deviceName, String ipAddress, long dateAndTime, String fileName, 
			int action, String message);
	
	/**
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param userName
	 * @param deviceId
	 * @param deviceName
	 * @param ipAddress
	 * @param dateAndTime
	 * @param fileName
	 * @param action
	 * @param message
	 */
	void saveStatisticToDatabaseForMC(int cloudId, String cloudName, String userName,
			String deviceId, String deviceName, String ipAddress, long dateAndTime, String fileName, 
			int action, String message);
	
	
	/**
	 * Method to get all the records for Activity Audit report to show in the grid
	 * @param cloudId
	 * @param cloudName
	 * @param startIndex
	 * @param pageSize
	 * @param userName
	 * @param states
	 * @param sort
	 * @param auditHistoryResponse
	 * @return
	 */
	public List<AuditHistoryElement> getAllMCAuditHistory(int cloudId, String cloudName, int startIndex, int pageSize,
			List<String> userName, String states, String sort, AuditHistoryResponse auditHistoryResponse);

	/**
	 * 
	 * @param cloudId
	 * @param userName
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public long getAllMCAuditHistoryTotalCount(int cloudId, List<String> userName, String startDate, String endDate);

	/**
	 * Save the audit details to the db
	 * @param cloudId
	 * @param cloudName
	 * @param userName
	 * @param deviceId
	 * @param deviceName
	 * @param ipAddress
	 * @param timestamp
	 * @param action
	 * @param message
	 */
	void saveStatisticToDatabaseForMC(int cloudId, String cloudName, String userName, String deviceId, 
			String deviceName, String ipAddress, long timestamp, int action, String message);

	/**
	 * Save the audit details to the db
	 * @param cloudId
	 * @param cloudName
	 * @param userName
	 * @param deviceId
	 * @param deviceName
	 * @param ipAddress
	 * @param timestamp
	 * @param fileName
	 * @param nodePath
	 * @param action
	 * @param message
	 */
	void saveStatisticToDatabaseForMC(int cloudId, String cloudName, String userName, String deviceId, 
			String deviceName, String ipAddress, long timestamp, String fileName, String nodePath, int action,
			String message);

	/**
	 * Looks up a user by cloud and user name. The contract does not say what comes back for an
	 * unknown name, so callers should not assume a non-null result.
	 */
	User getUserDetails(int cloudId, String cloudName, String userName);
	
	
	// UDA related methods
	
	/**
	 * Get all count of unusual activities 
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param states
	 * @param sort
	 * @param includeRead
	 * @param includeMarkForReview
	 * @param includeApproved
	 * @return
	 */
	long getUnusualActivityCount(int cloudId, String cloudName,
			String states, String sort, boolean includeRead,
			boolean includeMarkForReview,boolean includeApproved);

	/**
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param startIndex
	 * @param pageSize
	 * @param states
	 * @param sort
	 * @param auditHistoryResponse
	 * @return
	 */
	List<UnusualDataActivityHistoryElement> getAllUnusualActivitiesForDevice(
			int cloudId, String cloudName, int startIndex, int pageSize,
			String states, String sort, UDAuditHistoryResponse auditHistoryResponse,boolean includeRead,
			boolean includeMarkForReview,boolean includeApproved);

	/**
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param userName
	 * @param startTimeStamp
	 * @param endTimeStmap
	 * @param deviceId
	 * @param deviceName
	 * @param dateAndTime
	 * @param status
	 * @param filePath
	 * @param filteredSize
	 * @param fileName
	 * @param message
	 * @param password
	 * @param fileHash
	 * @param extFlag
	 * @param folderFlag
	 * @param moFlag
	 * @param avgTime
	 * @param avgSize
	 * @param perDeviation
	 * @param devCount
	 */
	void saveUnusualStatisticToDatabase(int cloudId, String cloudName, String userName, long startTimeStamp,
			String endTimeStmap, String deviceId, String deviceName, long dateAndTime, int status, String filePath, long filteredSize,
			String fileName, String message, boolean password, String fileHash, boolean extFlag, boolean folderFlag,
			boolean moFlag, long avgTime, long avgSize,boolean perDeviation,long devCount);

	/**
	 * 
	 * @param id
	 * @param cloudName
	 * @param action
	 * @param response
	 * @param cloud_id
	 * @param userName
	 */
	void updateUnusualActivityaction(String id, String cloudName, int action, String message,
			HttpServletResponse response, String userName, String cloud_id);

	/**
	 * 
	 * @param id
	 * @param startDate
	 * @param endDate
	 * @param states
	 * @param sort
	 * @param response
	 */
	void createExcelForAuditHistoryForUAd(int id, String cloudId, List<String> userNames,
			String startDate, String endDate, String states, String sort,
			HttpServletResponse response);

	/**
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param userName
	 * @param startTimeStamp
	 * @param endTimeStmap
	 * @param deviceId
	 * @param deviceName
	 * @param dateAndTime
	 * @param status
	 * @param filePath
	 * @param filteredSize
	 * @param fileName
	 * @param message
	 * @param password
	 * @param fileHash
	 * @param extFlag
	 * @param folderFlag
	 * @param moFlag
	 * @param avgTime
	 * @param avgSize
	 * @param devCount
	 */
	void saveStatisticToDatabaseForUDA(int cloudId, String cloudName, String userName, long startTimeStamp,
			String endTimeStmap, String deviceId, String deviceName, long dateAndTime, int status, String filePath, long filteredSize,
			String fileName, String message, boolean password, String fileHash, boolean extFlag, boolean folderFlag,
			boolean moFlag, long avgTime, long avgSize, long devCount);

	/**
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param timeStamp
	 */
	void deleteUnusualActivityRecordsBasedOnTimeStamp(int cloudId, String cloudName, long timeStamp);

	/**
	 * The API gateway (Azure AD) properties of a cloud, read through the event hub store.
	 *
	 * @param cloudId
	 * @return ApiGateWayProperties
	 */
	ApiGateWayProperties getApiGateWayProperties(int cloudId);
}
