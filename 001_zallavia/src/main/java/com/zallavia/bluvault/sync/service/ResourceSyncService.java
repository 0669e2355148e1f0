/*
 * Declares the operations on synced and backed-up files: listing children, uploading, validating,
 * deleting, renaming, moving, copying, restoring, listing revisions, share queries and
 * storage-policy checks. Most operations take a cloud ID, and many take both a User and a
 * MiniCloud to choose whose file space they act on. The download controller resolves at most one
 * of these two and leaves the other null. Results come back as element objects, domain records or
 * ShareAndSearchDLTO summaries.
 */
package com.zallavia.bluvault.sync.service;

import com.zallavia.bluvault.udc.dto.ShareAndSearchDLTO;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.FileRevisionElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudFileElement;
import com.zallavia.paracloud.element.SharedFileImageElement;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileInfo;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.domain.SyncPolicy;

import java.util.List;

import org.bson.types.ObjectId;

public interface ResourceSyncService {
	
	/**
	 * Takes the caller's own and shared mini clouds as separate lists, next to parentId and
	 * rootObjectId.
	 */
	public List<MiniCloudFileElement> getChildren(int cloudId, String token, String userName, int parentId,
			List<MiniCloudElement> miniClouds, List<MiniCloudElement> sharedMiniClouds, String gatewayName,
			ObjectId rootObjectId, boolean getMinicloudFilesOnly);
	
	/**
	 * Its result type matches the allCuttedConsolidationList that saveFinalConsolidatedFileList
	 * accepts next.
	 */
	public List<ConsolidatedImage> getConsolidatedImageListToCut(int cloudId, String token,String userName, FileElement file);
	
	public List<ConsolidatedImage> saveFinalConsolidatedFileList(int cloudId,String token, String userName, List<ConsolidatedImage> allCuttedConsolidationList, boolean isFolder);
	
	/**
	 * Several validate variants exist (ForDelete, ForRestore, ForCopy, ByRevId and a
	 * three-argument overload), and each returns a FileRevisionElement.
	 */
	public FileRevisionElement validateResourceFile(int cloudId,String token,String userName, String path, String revisionId, User user, MiniCloud miniCloud);

	public FileRevisionElement validateResourceFileForDelete(int cloudId,String token,String userName, String path, String revisionId, User user, MiniCloud miniCloud);
	
	/**
	 * Declared to throw Exception, so callers must handle any checked failure; it returns a list
	 * of SearchIndex entries.
	 */
	public List<SearchIndex> uploadResourceFile(int cloudId,String token,Cloud cloud,FileElement file,String userName,boolean isFolder, User user, MiniCloud miniCloud, boolean useParacloudPortal) throws Exception;
	
	/**
	 * The mini-cloud variant takes the Cloud and MiniCloud directly, with no cloud ID or user
	 * name.
	 */
	public List<SearchIndex> uploadMCResourceFile(Cloud cloud,String token,FileElement file,MiniCloud miniCloud) throws Exception;
	
	/**
	 * Like rename and move, this returns a ShareAndSearchDLTO rather than a plain status.
	 */
	public ShareAndSearchDLTO deleteResourceFile(int cloudId,String token,String userName,String path,String destinationPath,boolean isFolder,boolean fromSync, User user, MiniCloud miniCloud, boolean selectAll) throws Exception;
	
	public ShareAndSearchDLTO renameResourceFile(int cloudId,String token,Cloud cloud,String path,String userName,String oldName,String newName,String newPath,boolean isFolder, boolean isRenameInSharedFolder);
	
	public List<BackUpImage> getDeletedResourceFilesForTrash(int cloudId,String token,String userName, User user);
	
	/**
	 * Paging uses start and count, as getAlldeletedResourceFileRevision and
	 * getvalidateFilesRequests also do.
	 */
	public List<FileElement> getDeletedResourceFiles(int cloudId,String token,int start,int count,String userName,String path, FileListElement fileList, User user);
	
	/**
	 * Returns a boxed Long, which can be null where a primitive could not.
	 */
	public Long getCountOfAlldeletedResourceFiles(int cloudId,String token);
	
	public List<FileRevision> getAlldeletedResourceFileRevision(int cloudId,String token,int start,int count,String userName,String path);
	
	public List<SearchIndex> restoreResoruces(int cloudId,String token,Cloud cloud,FileRevisionElement rootRevisionDetails,String userName);

	public List<SearchIndex> restoreLastResources(int cloudId,String token,Cloud cloud,String path,String destinationPath,String userName,String syncStatus, User user, MiniCloud miniCloud, boolean isSync);
	
	public List<SearchIndex> restoreAllResources(int cloudId,String token,Cloud cloud,List<FileRevision> deletedRevisionList,String userName);
	
	public boolean getvalidateFilesRequests(int cloudId, String token, String userName, int start, int count, String filePath, boolean saveHistory);
	
	public boolean getBackUpFilesByDevice(int cloudId,String token, DeviceElement deviceElement);
	
	public ShareAndSearchDLTO moveResourceFile(int cloudId, String token, Cloud cloud, FileElement file, String sourceUserName, String destinationUserName, boolean isFolder, User sourceUser, User destinationUser, MiniCloud sourceMiniCloud, MiniCloud destinationMiniCloud, boolean isShared);
	
	/**
	 * The long overload adds pageNumber, isTrash and the User/MiniCloud pair, while the short
	 * overload takes only names and a path.
	 */
	public List<FileRevisionElement> getRevisions(int cloudId,String token,String tokenUserName,String participantUserName,String path, int pageNumber, boolean isTrash, User user, MiniCloud miniCloud);
	
	public List<FileRevisionElement> getRevisions(int cloudId,String token,String tokenUserName,String participantUserName, String path);
	
	public List<SearchIndex> copyResourceFile(int cloudId, String token, Cloud cloud, FileElement file, String sourceUserName,  String destinationUserName, boolean isFolder, User sourceUser, User destinationUser, MiniCloud sourceMiniCloud, MiniCloud destinationMiniCloud, boolean isShared);

	public ShareAndSearchDLTO deleteMiniCloudPermanently(int cloudId,String token,MiniCloudElement minicloud,String userName) throws Exception;
	
	public List<SharedFileImageElement> getAllMySharedFiles(int cloudId, String token, String sharedBy);
	
	public List<SharedFileImageElement> getAllFilesSharedWithMe(int cloudId, String token, String sharedWith);
	
	/**
	 * getConsolidatedImage and getExistingConsolidatedImage share one signature, as do the sync
	 * BackUpImage lookups and their ForFolder forms.
	 */
	public ConsolidatedImage getConsolidatedImage(int cloudId, String token, String userName, String path, String revId);
	
	public ConsolidatedImage getExistingConsolidatedImage(int cloudId, String token, String userName, String path, String revId);

	public BackUpImage getExistingSyncBackUpImage(int cloudId, String token, String userName, String path, String revId, User user, MiniCloud miniCloud);
	
	/**
	 * Returns a boxed Boolean that may be null, while the sync form below returns a primitive
	 * boolean.
	 */
	public Boolean isDestinationPathExists(int cloudId, String token, String userName, String path);

	public boolean isSyncDestinationPathExists(int cloudId, String token, String userName, String path, User user, MiniCloud miniCloud);
	
	public void updateRevisionComment(int cloudId, String token, String userName, String revId, User user, MiniCloud miniCloud);

	public void unShareFileList(String token, List<String> paths, List<String> userNames);
	
	/**
	 * Returns a String from the insert and is declared to throw Exception.
	 */
	public String insertSyncEntryForFileUsingPortal(int cloudId, String token, Cloud cloud, FileElement file, String userName, boolean isFolder, String deviceUuid, boolean useParacloudPortal) throws Exception;
	
	/**
	 * uploadSuccess is passed as a String, not a boolean flag.
	 */
	public void updateExternalStorageStatusOfFile(int cloudId, String token, ObjectId fileId, String uploadSuccess);
	
	public FileRevisionElement validateResourceFileForRestore(int cloudId, String token, String userName, String path,
			 String revId, User user, MiniCloud miniCloud);
	
	public FileRevisionElement validateResourceFileForCopy(int cloudId, String token,String userName, String path, String revId, User user, MiniCloud miniCloud);
	
	public boolean isFilesInBlukrypt(int cloudId, String token, String userName, String path);

	/**
	 * The sync form adds revision, User and MiniCloud to the plain path check above.
	 */
	public boolean areSyncFilesInBlukrypt(int cloudId, String token, String userName, String path, String revisionId, User user, MiniCloud miniCloud);

	public FileRevision getLatestRevisionForConsId(int cloudId, String filePath);
	
	public String getDeviceNameByUUID(int cloudId, String token, String userUUID);
	
	public FileRevisionElement validateResourceFile(int cloudId,String token,String path);
	
	public ConsolidatedImage getExistingConsolidatedImageForFolder(int cloudId, String token, String userName, String path, String revId);

	public BackUpImage getExistingSyncBackUpImageForFolder(int cloudId, String token, String userName, String path, String revId, User user, MiniCloud miniCloud);
	
	public FileRevisionElement validateResourceFileByRevId(int cloudId, String token, String fileName, User user,
			MiniCloud miniCloud);
	
	/**
	 * Declared without public, but interface methods are public anyway.
	 */
	void updateModifiedTimeStamp(int cloudId, String token, String userName, String path, long modifiedTimeStamp,
			User user, MiniCloud miniCloud);
	
	/**
	 * fileSize is a double, so fractional sizes reach the limit check without rounding.
	 */
	public boolean isSyncUserStorageLimitReached(int cloudId, double fileSize, String userName, String appName);
	
	public SyncPolicy getSyncPolicyForUser(int cloudId, String appName);
	
	public boolean saveFileInfoForSync(String appName, String userName, FileInfo fileInfo);

	/**
	 * The download controller calls this each time it issues a signed URL, with totalFiles 0, the
	 * rounded-up file size, failedFiles 0 and syncedFiles 1.
	 */
	public void saveSyncOverview(int cloudId, long totalFiles, long totalSize, long failedFiles, long syncedFiles);
	public void removeSyncBackUpImage(int cloudId, String objectId);
	/**
	 * Looks up a sync file by an objectId string for the given User or MiniCloud; the download
	 * controller treats a null result as 404.
	 */
	public BackUpImage getSyncFileForId(int cloudId, String objectId, User user, MiniCloud miniCloud);
	/**
	 * Unlike getSyncFileForId, this takes only a MiniCloud and no User.
	 */
	public BackUpImage getBackUpImageByObjectId(int cloudId, String objectId, MiniCloud miniCloud);
	
}
