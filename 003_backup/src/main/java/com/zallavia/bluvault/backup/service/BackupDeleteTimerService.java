package com.zallavia.bluvault.backup.service;

import com.zallavia.paracloud.element.FileElement;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;

import java.util.List;

/**
 * Every method leads with account ID and user name. getFilesToDeleteFromDb takes its limit as a
 * long, while the delete methods take an int batchSize. getCountOfAllLatestBackupRevisions returns
 * a boxed Long, and unboxing a null result throws NullPointerException.
 * deleteBackUpEntryFromTrashDirectly is overloaded: one form takes a list of BackUpImage entries,
 * the other a single FileElement with its Device. deleteBackupFilesFromDB takes both a device UUID
 * and a Device object.
 */
public interface BackupDeleteTimerService {

	/**
	 * This method fetches the non latest versions of files to be removed from
	 * BackupImage collection
	 * 
	 * @param accountId
	 * @param userName
	 * @param limit
	 * @return List<BackUpImage>
	 */
	List<BackUpImage> getFilesToDeleteFromDb(int accountId, String userName, long limit);

	/**
	 * This method fetches the count of latest revisions of all files for a user
	 * 
	 * @param accountId
	 * @param userName
	 * @param batchSize
	 * @return Long
	 */
	Long getCountOfAllLatestBackupRevisions(int accountId, String userName, long batchSize);

	/**
	 * This method is used to delete back up stuff from other collections.
	 * 
	 * @param accountId
	 * @param userName
	 * @param filesToDelete
	 */
	void deleteListsFromTables(int accountId, String userName, List<BackUpImage> filesToDelete);

	/**
	 * This method is used to delete older revisions based on revision count.
	 * 
	 * @param accountId
	 * @param userName
	 * @param cloud
	 * @param miniRevisionCount
	 * @param noOfRevisions
	 * @param batchSize
	 */
	void deleteOlderBackUpRevisionsBasedOnRevisionCount(int accountId, String userName, Cloud cloud,
			int miniRevisionCount, int noOfRevisions, int batchSize);

	/**
	 * This method is used to delete older revisions when the live file is deleted.
	 * 
	 * @param accountId
	 * @param userName
	 * @param cloud
	 * @param deleteRevisionCount
	 * @param batchSize
	 */
	void deleteAllOlderBackUpRevision(int accountId, String userName, Cloud cloud, int deleteRevisionCount,
			int batchSize);

	/**
	 * Delete Backup Entry From Trash without sending request to Agent.
	 * 
	 * @param accountId
	 * @param userName
	 * @param cloud
	 * @param backupImages
	 */
	void deleteBackUpEntryFromTrashDirectly(int accountId, String userName, Cloud cloud,
			List<BackUpImage> backupImages);

	/**
	 * This method is to delete backup entry and orginal file when user or Administrator deletes the items from trash.
	 * 
	 * @param accountId
	 * @param userName
	 * @param cloud
	 * @param fileElement
	 * @param device
	 */
	void deleteBackUpEntryFromTrashDirectly(int accountId, String userName, Cloud cloud, FileElement fileElement,
			Device device);

	/**
	 * 
	 * @param accountId
	 * @param userName
	 * @param deviceUUID
	 * @param path
	 *            - additional parameter which is used for impacted revision.
	 * @param filename
	 *            - additional parameter which is used for impacted revision.
	 * @param device
	 * @param deleteChunks
	 */
	public void deleteBackupFilesFromDB(int accountId, String userName, String deviceUUID, String path,
			FileElement filename, Device device, boolean deleteChunks);

}
