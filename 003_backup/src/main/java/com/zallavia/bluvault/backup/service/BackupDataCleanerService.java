package com.zallavia.bluvault.backup.service;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Most operations are keyed by account ID, user name and device UUID. The exceptions are
 * isDeletedUserCleaned, which takes a user directory instead; deleteDBEntriesForDeletedDevice,
 * which takes a Device; and deleteBackupFileByPolicy, which takes only a Cloud. getCountOfODTable
 * and getBackupFiles use the same three keys, and batchSize bounds one fetch. In
 * deleteBackupFileByPolicy the parameter is named Cloud, like its type, so inside an
 * implementation Cloud.member resolves to the parameter, not the class.
 */
public interface BackupDataCleanerService {

	/**
	 * 
	 * @param accountID
	 * @param userName
	 * @param userDir
	 */
	boolean isDeletedUserCleaned(int accountID, String userName, String userDir);

	/**
	 * 
	 * @param accountId
	 * @param userName
	 * @param deviceUUID
	 */
	public boolean isDeletedUserCleanedExceptGmailAndGDrive(int accountId, String userName, String deviceUUID);

	/**
	 * 
	 * @param accountId
	 * @param userName
	 * @param deviceUUID
	 * @return long
	 */
	long getCountOfODTable(int accountId, String userName, String deviceUUID);

	/**
	 * 
	 * @param accountId
	 * @param userName
	 * @param deviceUUID
	 * @param backupFiles
	 */
	void deleteODTableEntriesAndMarkchunksToDelete(int accountId, String userName, String deviceUUID,
			List<BackupFile> backupFiles);

	/**
	 * 
	 * @param accountId
	 * @param userName
	 * @param deviceUUID
	 * @param batchSize
	 * @return List<BackupFile>
	 */
	List<BackupFile> getBackupFiles(int accountId, String userName, String deviceUUID, int batchSize);

	/**
	 * 
	 * @param accountId
	 * @param userName
	 * @param deviceUUID
	 * @param backupIdList
	 * @return List<ObjectId>
	 */
	List<ObjectId> getDeletedBackupIds(int accountId, String userName, String deviceUUID, List<ObjectId> backupIdList);

	/**
	 * This method saves the entry of a deleted user.
	 * 
	 * @param accountId
	 * @param userName
	 * @param deviceUUID
	 * @return boolean
	 */

	public boolean saveDeletedUser(int accountId, String userName, String deviceUUID);

	/**
	 * This method is used to dereference the chunks present in backup
	 * images of files of the given device.
	 * 
	 * @param accountId
	 * @param userName
	 * @param deviceUUID
	 * @param device
	 *            - retrieved in recent state
	 */
	public void dereferenceChunksInBackupImages(int accountId, String userName, String deviceUUID, Device device);

	/**
	 * This method cleans the DB entries of a deleted user in the backup server.
	 * 
	 * @param accountId
	 * @param userName
	 * @param deviceUUID
	 */
	public void deleteDBEntriesForDeletedUser(int accountId, String userName, String deviceUUID);

	/**
	 * This method deletes all the entries related to device in device
	 * transaction tables
	 * 
	 * @param accountId
	 * @param device
	 */
	public void deleteDBEntriesForDeletedDevice(int accountId, Device device);

	/**
	 * This method deletes backup entries from all the tables of Backup server
	 * which act as a reference for the deduped files on which deletion has
	 * happened as part of Policy Application at agent
	 */
	public void deleteBackupFileByPolicy(Cloud Cloud);

}
