package com.zallavia.bluvault.backup.service;

import com.zallavia.bluvault.backup.to.BackupRequestTO;
import com.zallavia.paracloud.element.ActionStatusElement;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.BackupAttemptElement;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.KeyValueElement;
import com.zallavia.paracloud.element.MailElement;
import com.zallavia.paracloud.element.PGInfoElement;
import com.zallavia.paracloud.element.StatisticsElement;
import com.zallavia.paracloud.element.response.BackupListResponseElement;
import com.zallavia.paracloud.to.DownloadTO;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackUpImageStatistics;
import com.zallavia.pcbd.domain.BackupAttempt;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupLog;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.types.ObjectId;

/**
 * Nearly every method leads with account ID and user name. Some take a Cloud instead, some an int
 * named cloudId, and getLabelIdsByFileNameAndDeviceUUID puts the account ID last. Argument order
 * must therefore be checked per method. Where a Cloud parameter is itself named Cloud,
 * Cloud.member inside an implementation resolves to the parameter, not the class.
 */
public interface BackupService {
	/**
	 * parentId selects the folder by ObjectId. getChildrenForAgent and getChildrenForContainer
	 * take a parent path as well.
	 */
	public List<BackupElement> getChildren(int accountId, String userName, String deviceUUID, ObjectId parentId,
			boolean includeChildren);

	public List<BackupElement> getVersions(int accountId, String userName, String deviceUUID, String folderPath,
			Device device, String fileName);

	/**
	 * Delete the revisions from the DB .
	 * 
	 * @param accountId
	 * @param userName
	 * @param backUpImage
	 */
	public void deleteRevision(int accountId, String userName, BackUpImage backUpImage);

	/**
	 * Takes no revision ID, unlike restoreFileForExternalStorage and getBackupImageForDeviceUUID.
	 */
	public DownloadTO restoreFile(int accountId, String userName, String deviceUUID, String path, Device device);

	public List<BackUpImage> getAllBackUpDataForDevice(int accountId, String userName, Device sourceDevice);

	/**
	 * 
	 * @param accountId
	 * @param userName
	 * @param path
	 * @param filename
	 * @param device
	 * @return
	 */
	public BackupElement getBackUpImageInfo(int accountId, String userName, String path, String filename,
			Device device);

	/**
	 * Get the list of all revisions of folders and files which is deleted by user
	 * 
	 * @param accountId
	 * @param userName
	 * @param device
	 * @return
	 */
	public List<BackUpImage> getAlldeletedResourceRevision(int accountId, String userName, Device device);

	public void createParentFolders(int accountId, String userName, List<BackupElement> backupElements, Device device);

	/**
	 * Fetches the backup entries existing in the table for the given file elements.
	 * 
	 * @param accountId
	 * @param userName
	 * @param elems
	 * @param device
	 */
	public List<BackUpImage> getExistingFieldsComparingWithTable(int accountId, String userName, List<FileElement> elems,
			Device device);

	/**
	 * BackupPolicy specific methods
	 */
	/**
	 * This method fetches the backup policy for a user
	 * 
	 * @param accountId
	 * @param userName
	 * @param policyName
	 * @return
	 */
	public BackupPolicy getBackupPolicy(int accountId, String userName, String policyName);

	public BackupListElement getChildrenByFolder(int accountId, String userName, String parentPath, Device device);

	/**
	 * Takes filename before folderPath, while readFromBackUpTable takes filePath before fileName.
	 * Both are Strings, so a swapped call still compiles.
	 */
	public BackUpImage getBackUpImage(int accountId, String userName, String filename, String folderPath, String id);

	/**
	 * Creates parent folders , if not already existing
	 * 
	 * @param accountId
	 * @param userName
	 * @param backUpImage
	 */
	public void createParentsAndSaveEntry(int accountId, String userName, BackUpImage backUpImage);

	/**
	 * cloudId is a String here, while saveRestoreHistory and getRestoreHistoryById take an int
	 * cloudId.
	 */
	public void saveBatchEntry(int accountId, String userName, List<BackUpImage> images, String cloudId);

	/**
	 * Path comes before file name here, the reverse of getBackUpImage.
	 */
	public BackUpImage readFromBackUpTable(int accountId, String userName, String filePath, String fileName,
			Device device);

	/**
	 * Returns nothing, whereas createRevisionForExternalBackupFile returns the ObjectId. Both
	 * declare IOException, which callers must catch or declare.
	 */
	public void createRevisionForFile(int accountId, String userName, File file, BackUpImage backUpImage,
			long revisionSize) throws IOException;

	public BackupRequestTO checkIfBaseFolderExists(int accountId, String userName, Device sourceDevice,
			BackupElement backupElement);

	/**
	 * Overloaded with the form below, which adds folderPath and fileName between the Device and
	 * includeChildren.
	 */
	public FileListElement getLatestFileList(int accountId, String userName, Device sourceDevice,
			boolean includeChildren);

	public FileListElement getLatestFileList(int accountId, String userName, Device sourceDevice, String folderPath,
			String fileName, boolean includeChildren);

	public FileListElement getBaseFolders(int accountId, String userName, Device device, boolean includeChildren);

	public List<DeviceElement> getAllBackedUpDevice(int accountId, String userName);

	public List<BackUpImage> getAllFilesForDeviceId(int accountId, String userName, ObjectId deviceId);

	public List<BackUpImage> getAllFilesForExternalStorageUpload(int accountId, String userName, ObjectId deviceId);

	/**
	 * revisionId is a String, as in getBackupImageForDeviceUUID.
	 */
	public DownloadTO restoreFileForExternalStorage(int accountId, String userName, String deviceUUID, String path,
			Device device, String revisionId);

	/**
	 * Fetches the backed up folders of the device.
	 */
	public FileListElement getBackedUpFolders(int accountId, String userName, Device device);

	public ObjectId createRevisionForExternalBackupFile(int accountId, String userName, File file,
			BackUpImage backUpImage, long revisionSize) throws IOException;

	/**
	 * Deletes by a single ObjectId, while deleteBackupFiles selects by device UUID, path and
	 * batchId.
	 */
	public void deleteBackupFile(int accountId, String userName, ObjectId valueOf);

	public ObjectId getBackupIDForDedupifiedFile(int accountId, String userName, String deviceUUID, String path);

	public BackUpImage getBackupImageForDeviceUUID(int accountId, String userName, String deviceUUID, String path,
			String revisionId);

	// Backup Statistics
	void saveBackupStatistics(int accountId, String userName, BackUpImageStatistics statistics);

	List<StatisticsElement> getStatistics(int accountId, String userName, String deviceUUID, String path);

	/**
	 * Keyed by userDir rather than a device UUID.
	 */
	void deleteStatisticsForUser(int accountId, String userName, String userDir);

	/**
	 * This method updates the ODB status of a file for request Id associated to
	 * Backup Server
	 * 
	 * @param accountId
	 * @param userName
	 * @param backupId
	 * @param status
	 */
	void updateODBstatusOfFile(int accountId, String userName, ObjectId backupId, String status);

	public void saveBackupFileInfo(int accountId, String userName, String cloudId, BackupFile bFile);

	public BackupFile getBackupFile(int accountId, String userName, String cloudId, String fileName);

	public void savePGInfo(int accountId, String userName, PGInfoElement pgInfoElement);

	/**
	 * Takes the same arguments as getStorageUtilizedAfterRevisionChange, so both can be called
	 * with one set of values.
	 */
	public void checkAllowedRevisionsAndChange(int accountId, String userName, BackUpImage backUpImage,
			int allowedRevisions, Device device);

	public List<KeyValueElement> getBackupImageForDedupifiedFiles(int accountId, String userName, String cloudId,
			List<String> backPathList);

	public long getStorageUsedByUser(int accountId, String userName);

	void deleteBackupFiles(int accountId, String userName, String deviceUUID, String path, String batchId);

	public long getStorageUtilizedAfterRevisionChange(int accountId, String userName, BackUpImage backUpImage,
			int allowedRevisions, Device device);

	/**
	 * Adds parentPath and ignoreRestoreDate to what getChildren takes, and passes the device both
	 * as UUID and as object.
	 */
	public List<BackupElement> getChildrenForAgent(int accountId, String userName, String deviceUUID,
			Device sourceDevice, boolean includeChildren, String parentPath, boolean ignoreRestoreDate);

	/**
	 * This method fetches the backup file details corresponding to the chunk file
	 * names
	 * 
	 * @param accountId
	 * @param userName
	 * @param cloudName
	 * @param fileName
	 * @return List<ChunkFile>
	 */
	List<ChunkFile> getChunkFileNamesForId(int accountId, String userName, String cloudName, String fileName);

	/**
	 * This method fetches the Device details corresponding to the deviceId
	 * 
	 * @param accountId
	 * @param deviceId
	 * @return Device
	 */
	Device getDeviceById(int accountId, ObjectId deviceId);

	/**
	 * Takes both parentId and parentPath, and no Device.
	 */
	public List<BackupElement> getChildrenForContainer(int accountId, String userName, ObjectId parentId,
			String parentPath);

	/**
	 * This method is used to fetch the backup batch details
	 * 
	 * @param accountId
	 * @param userName
	 * @param deviceUUID
	 * @param path
	 * @return List<BackupActivityHistoryElement>
	 */
	List<BackupActivityHistoryElement> getAllBackupBatchForDevice(int accountId, String userName, String deviceUUID,
			String path);

	/**
	 * Takes both userName and the User object.
	 */
	public BackupBatch getLastBackupOnly(int accountId, String userName, User user, Device device,
			boolean includeChildren);

	/**
	 * This method is used to update the weburl in backup batch document
	 * 
	 * @param accountId
	 * @param userName
	 * @param batchId
	 */
	void updateBackupBatch(int accountId, String userName, String batchId);

	/**
	 * To get the Restore Backup Log.
	 * 
	 * @param accountId
	 * @param userName
	 * @param backupBatch
	 * @param batchId
	 * @return BackupLog
	 */
	public BackupLog getBackupLogForBatchId(int accountId, String userName, BackupBatch backupBatch, String batchId);

	public BackupBatch getBackupBatch(int accountId, String userName, String batchId);

	/**
	 * This method is used to save the backup batch
	 * 
	 * @param accountId
	 * @param userName
	 * @param backupBatch
	 */
	void saveBackupBatch(int accountId, String userName, BackupBatch backupBatch);

	/**
	 * This method is used to update the backup log
	 * 
	 * @param accountId
	 * @param userName
	 * @param bkpLog
	 */
	void updateBackupLog(int accountId, String userName, BackupLog bkpLog);

	/**
	 * This method is used to fetch the backup details between two timestamps
	 * 
	 * @param accountId
	 * @param userName
	 * @param fromDate
	 * @param toDate
	 * @param pageNumber
	 * @param resultsPerPage
	 * @param sortCol
	 * @param sortType
	 * @return List<ActionStatusElement>
	 */
	List<ActionStatusElement> getAllBackupBatchBetweenTimeStamps(int accountId, String userName, long fromDate,
			long toDate, int pageNumber, int resultsPerPage, String sortCol, String sortType);

	/**
	 * Covers the same fromDate to toDate range as getAllBackupBatchBetweenTimeStamps, without
	 * paging or sorting. It returns long, whereas getCountAllBackupBatchWthPagination returns int.
	 */
	long getCountofAllBackupBatchBetweenTimeStamps(int accountId, String userName, long fromDate, long toDate);

	/**
	 * For reBackup of DeviceUUID.
	 * 
	 * @param cloud
	 * @param userName
	 * @param deviceUUID
	 * @return BackupListResponseElement
	 */

	public BackupListResponseElement getFilesForReBackup(Cloud cloud, String userName, String deviceUUID);

	/**
	 * Same argument list as deleteBackupFile; only the method name tells the two apart.
	 */
	public void deleteFileInRebackupAndBackup(int accountId, String userName, ObjectId valueOf);

	/**
	 * @param accountId
	 * @param partitionTc
	 * @param device
	 * @param folderPath
	 * @param timeStamp
	 * @return
	 */
	public FileListElement getLatestFolderListRecursive(int accountId, String partitionTc, Device device,
			String folderPath, long timeStamp);

	/**
	 * Despite the name, takes account ID, schemaName and userName; no device UUID is passed.
	 */
	public DeletedBackupFile getDeletedBkpFileByUserAndDeviceUUID(int accountID, String schemaName, String userName);

	/**
	 * @param accountId
	 * @param userDir
	 * @param reqid
	 * @param in
	 * @return String
	 */
	public String storeFailedFilesLogForRequestId(int accountId, String userDir, String reqid, InputStream in);

	/**
	 * The leading int is named cloudId, not accountId.
	 */
	public void saveRestoreHistory(int cloudId, String userName, RestoreHistory restoreHistory);

	/**
	 * This method fetches the mail details
	 * 
	 * @param accountId
	 * @param userName
	 * @param folderPath
	 * @param device
	 * @param start
	 * @param length
	 * @param isTaggedToDevice
	 * @param totalItems
	 * @param filteredItems
	 * @param isTaggedToFolder
	 * @param isUnread
	 * @param searchKey
	 * @param isTaggedToLabel
	 * @return List<MailElement>
	 */
	List<MailElement> getMailChildren(int accountId, String userName, String folderPath, Device device, int start,
			int length, boolean isTaggedToDevice, AtomicInteger totalItems, AtomicInteger filteredItems,
			boolean isTaggedToFolder, boolean isUnread, String searchKey, boolean isTaggedToLabel);

	/**
	 * Takes a Device and the file's ObjectId, with no user name.
	 */
	MailElement getMailBackUpImageInfo(int accountID, Device device, ObjectId fileId);

	/**
	 * Keyed by the int cloudId and the history ObjectId, with no user name.
	 */
	RestoreHistory getRestoreHistoryById(int cloudId, ObjectId historyId);

	long getTotalMails(int accountId, String userName, Device sourceDevice);

	/**
	 * This method fetches the last restore batch details for a specific cloudId
	 * 
	 * @param accountId
	 * @param userName
	 * @return
	 */
	BackupBatch getLastRestoreBatch(int accountId, String userName);

	List<BackupAttemptElement> getBackupAttemps(int accountId, String userName);
	
	/**
	 * Paged by pageNumber and filtered by device UUID and fileName. getMailChildren pages by start
	 * and length, and getFilesForSearchStr by startIndex and resultsPerPage. getMailChildren also
	 * returns counts through its AtomicInteger arguments, which callers read after the call.
	 */
	List<BackupActivityHistoryElement> getAllBackupBatchForDeviceWthPagination(int accountId, String userName, String deviceUUID, String fileName, int pageNumber);

	/**
	 * Takes neither device UUID nor file name, only a page number.
	 */
	List<BackupActivityHistoryElement> getAllCPBackupBatchForDeviceWthPagination(int accountId, String userName, int pageNumber);

	/**
	 * This method is used to delete all file collection data
	 * 
	 * @param accountId
	 * @param reqId
	 */
	public void deleteRestoredFilesCollById(int accountId, String reqId);

	/**
	 * This method is used to save the backup attempt
	 * 
	 * @param accountId
	 * @param userName
	 * @param backupAttempt
	 */
	public void saveBackupAttempt(int accountId, String userName, BackupAttempt backupAttempt);

	/**
	 * This method is used to fetch the backup attempt
	 * 
	 * @param accountId
	 * @param bkpId
	 * @return
	 */
	public BackupAttempt getLastBackupAttemptById(int accountId, String bkpId);

	/**
	 * This method will update/insert restore details for deleted folders in restore
	 * history collection
	 * 
	 * @param accountId
	 * @param id
	 * @param folderPath
	 */
	public void saveRestoreDetailsForDelFolders(int accountId, ObjectId id, String folderPath);
	
	/**
	 * This method fetches the Backupimage object for object Id
	 * 
	 * @param accountId
	 * @param deviceId
	 * @param device
	 * 
	 * @return
	 */
	public BackUpImage getBackUpImageForId(int accountId, String deviceId, Device device);

	/**
	 * This method fetches the entries that is going to be deleted
	 * 
	 * @param accountId
	 * @param userDir
	 * @return
	 */
	List<ReBackUpImage> getAllReBkpList(int accountId, String userDir);

	/**
	 * @param accountId
	 * @param backUpId
	 *            deletes the ReBackupImage collection in the table
	 */
	void removeReBkpByIds(int accountId, List<ObjectId> backUpId);

	/**
	 * This method fetches the Backup image object for the fileId
	 * 
	 * @param accountId
	 * @param fileId
	 * @param device
	 * @return
	 */
	BackUpImage getBackupFileForID(int accountId, ObjectId fileId, Device device);

	/**
	 * 
	 * @param accountId
	 * @param userName
	 * @param containingText
	 * @param device
	 * @param startIndex
	 * @param resultsPerPage
	 * @return
	 */
	BackupListElement getFilesForSearchStr(int accountId, String userName, String containingText, Device device, int startIndex, int resultsPerPage);

	/**
	 * Returns a bare long array; the meaning of each position is set by the implementation, and
	 * every caller must read it the same way.
	 */
	public long[] getLatestRestorableSizeRecursive(int accountId, String userName, Device device, String deviceUUID, String backUpID, String parentPath, boolean isFolderSelected, boolean allowSharedData);

	
	/**
	 * This method is used to fetch the backup details
	 * @param Cloud
	 * @param userName
	 * @param pageNumber
	 * @param reportQuery
	 * @param ascDesc
	 * @return List<BackupActivityHistoryElement>
	 */
	List<BackupActivityHistoryElement> getAllBackupBatchWthPagination(Cloud Cloud, String userName, int pageNumber,
			ReportQueryElement reportQuery, boolean ascDesc);

	/**
	 * This method will fetch the total count of backup batch happened for a user
	 * @param Cloud
	 * @param userName
	 * @param pageNumber
	 * @param reportQuery
	 * @return int
	 */
	int getCountAllBackupBatchWthPagination(Cloud Cloud, String userName, int pageNumber,
			ReportQueryElement reportQuery);

	/**
	 * Fetches all backup batches without pagination.
	 */
	List<BackupBatch> getAllBackupBatchWthoutPagination(Cloud Cloud, String userName, int pageNumber,
			ReportQueryElement reportQuery);

	/**
	 * This method is used to update the weburl in backup batch document
	 * 
	 * @param accountId
	 * @param userName
	 * @param batchId
	 * @param status
	 * @param backupBatch
	 */
	void updateBackupBatch(int accountId, String userName, String batchId, String status, BackupBatch backupBatch);
	
	/**
	 * Returns an int count for one batchId.
	 */
	int getSuccessFullBackupBatchCount(int accountId, String userName, String batchId);
	
	/**
	 * 
	 * Get the details about the file for the fileName and deviceUUID
	 * 
	 * @param sourceDevice
	 * @param filename
	 * @param accountID
	 * @return
	 */
	public BackUpImage getLabelIdsByFileNameAndDeviceUUID(Device sourceDevice, String filename, int accountID);

	/**
	 * fileId is an int here, whereas getBackupFileForID takes an ObjectId. Device comes first, and
	 * no account ID is passed.
	 */
	public BackUpImage getBackupImageByObjId(Device device, String urlString, int fileId);

}
