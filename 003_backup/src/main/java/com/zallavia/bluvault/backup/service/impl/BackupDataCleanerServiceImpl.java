/*
 * Removes a deleted user's or device's records across many stores, lowers the reference counts of
 * the deduplicated chunks that backup and sync files point to, and purges old deleted backup files
 * according to backup and office retention policies. The purge runs from deleteBackupFileByPolicy
 * through per-policy user loops to a per-device walk. That walk collects every folder with a
 * parallel recursive search, pages through each folder's children and deletes whole version groups
 * that pass the age test. In the purge and in dereferenceChunksInBackupImages, records are deleted
 * only after the ref counts of the chunks they list are decremented. Ref-count saves that hit an
 * optimistic-lock conflict are retried up to a per-cloud limit read from the registry. Users whose
 * backup or office policy has legal hold enabled are skipped by the purge and by
 * deleteDBEntriesForDeletedUser.
 */
package com.zallavia.bluvault.backup.service.impl;

import static com.zallavia.helper.constant.GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

import com.zallavia.bluvault.backup.service.BackupDataCleanerService;
import org.springframework.stereotype.Service;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.pcbd.dao.AlertHistoryDao;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupAHDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.DailyUserBackupOverviewDao;
import com.zallavia.pcbd.dao.DeleteExternalStorageDao;
import com.zallavia.pcbd.dao.DeletedUserDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.OfficeBackupPolicyDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserDefinedFoldersDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring bean whose fields hold only injected DAOs and the configuration registry, so no run state
 * is kept between calls; every method works on locals and on what the DAOs return.
 */
@Service
public class BackupDataCleanerServiceImpl implements BackupDataCleanerService {
  private static Logger logger = LogManager.getLogger(BackupDataCleanerServiceImpl.class);

  private AlertHistoryDao alertHistoryDao;
  private AuditHistoryDao auditHistoryDao;
  private BackUpImageDao backUpImageDao;
  private BackupPolicyDao backupPolicyDao;
  private BackupBatchDao backupBatchDao;
  private ExternalStorageBackupFileDao externalStorageBackupFileDao;
  private UserDefinedFoldersDao userDefinedFoldersDao;
  private DeleteExternalStorageDao deleteExternalStorageDao;
  private DeletedUserDao deletedUserDao;
  private DeviceDao deviceDao;
  private BackupAHDao backupAHDao;
  /**
   * Per-cloud configuration, read here only for the number of retries allowed when a chunk
   * ref-count save conflicts.
   */
  @Autowired
  CloudConfigRegistry registry;
  /**
   * These three DAOs are injected on the field; their setters further down carry no annotation and
   * only allow manual wiring.
   */
  @Autowired
  private FileRevisionDao fileRevisionDao;
  @Autowired
  private UserDao userDao;
  private DailyUserBackupOverviewDao dailyUserBackupOverviewDao;
  @Autowired
  private UserSyncOverViewDao userSyncOverViewDao;
  @Resource
  private OfficeBackupPolicyDao oneDriveBackupPolicyDao;

  @Autowired
  public void setDailyUserBackupOverviewDao(DailyUserBackupOverviewDao dailyUserBackupOverviewDao) {
    this.dailyUserBackupOverviewDao = dailyUserBackupOverviewDao;
  }

  @Autowired
  public void setAlertHistoryDao(AlertHistoryDao alertHistoryDao) {
    this.alertHistoryDao = alertHistoryDao;
  }

  @Autowired
  public void setAuditHistoryDao(AuditHistoryDao auditHistoryDao) {
    this.auditHistoryDao = auditHistoryDao;
  }

  @Autowired
  public void setExternalStorageBackupFileDao(
      ExternalStorageBackupFileDao externalStorageBackupFileDao) {
    this.externalStorageBackupFileDao = externalStorageBackupFileDao;
  }

  @Autowired
  public void setUserDefinedFoldersDao(UserDefinedFoldersDao userDefinedFoldersDao) {
    this.userDefinedFoldersDao = userDefinedFoldersDao;
  }

  public void setFileRevisionDao(FileRevisionDao fileRevisionDao) {
    this.fileRevisionDao = fileRevisionDao;
  }

  public void setUserDao(UserDao userDao) {
    this.userDao = userDao;
  }

  public void setUserSyncOverViewDao(UserSyncOverViewDao userSyncOverViewDao) {
    this.userSyncOverViewDao = userSyncOverViewDao;
  }

  /**
   * Wipes the per-user rows of a deleted user unless one of the user's policies has legal hold.
   * Each store is cleared in its own try block, so a failing DAO is logged and the remaining
   * stores are still processed. The user record itself is only read again for the storage
   * subtraction and is not deleted here.
   */
  @Override
  public void deleteDBEntriesForDeletedUser(int cloudId,String cloudName,String userName) {
	// The legal-hold lookup sits outside every try block: if the user lookup yields no user,
	// reading its policy name throws and nothing at all is deleted.
	boolean userUnderLegalHold=isUserUnderLegalHoldForUserName(cloudId,userName);
	logger.debug("deleting for user>>>>>>>>>>>"+userUnderLegalHold);
    if (!userUnderLegalHold) {
    logger.debug("deleting for user>>>>>>>>>>>");
      try {
        // Delete Alert History for deleted user
        alertHistoryDao.deleteAlertHistoryForUser(cloudId,cloudName, userName);
      } catch (Exception e) {
        logger.trace("Delete job failed for alert history  "+e);
        logger.error("Delete job failed for alert history USER>>>>>>>"+userName+e.getMessage());
      }
      try {
        // Delete Audit History for deleted user
        auditHistoryDao.deleteRecordsForUser(cloudId, cloudName, userName);
      } catch (Exception e) {
        logger.trace("Delete job failed for audit History "+e);
        logger.error("Delete job failed for audit History USER>>>>>>>"+userName+e.getMessage());
      }
      try {
        // Delete Backup Batch for deleted user
        backupBatchDao.deleteRecordsForUser(cloudId, cloudName, userName);
      } catch (Exception e) {
        logger.trace("Delete job failed for backup batch "+e);
        logger.error("Delete job failed for backup batch USER>>>>>>>"+userName+e.getMessage());
      }
      try {
        // Delete Files for deleted user
        externalStorageBackupFileDao.deleteTableForUser(cloudId, cloudName, userName);
      } catch (Exception e) {
        logger.trace("Delete job failed for externalStorageBackupFileDao"+e);
        logger.error("Delete job failed for externalStorageBackupFileDao USER>>>>>>>"+userName+e.getMessage());
      }
      try {
        // Delete DB entries from userdefined folders for deleted user
        userDefinedFoldersDao.deleteUserDefinedFoldersForUser(cloudId,cloudName,userName,
            CPHelperConstant.FOLDER_TYPE.EXCLUSION.toString());
        userDefinedFoldersDao.deleteUserDefinedFoldersForUser(cloudId,cloudName,userName,
        		CPHelperConstant.FOLDER_TYPE.INCLUSION.toString());
      } catch (Exception e) {
        logger.trace("Delete job failed for userDefinedFoldersDao "+e);
        logger.error("Delete job failed for userDefinedFoldersDao USER>>>>>>>"+userName+e.getMessage());
      }
      try {
        // Delete BackupActivityHistory for deleted user
        backupAHDao.deleteAllActivityForUser(cloudId, cloudName, userName);
      } catch (Exception e) {
        logger.trace("Delete job failed for Backup Activity History "+e);
        logger.error("Delete job failed for Backup Activity History USER>>>>>>>"+userName+e.getMessage());
      }
      try {
          // Delete Daily User Backup Overview for deleted user
    	dailyUserBackupOverviewDao.deleteDailyUserBackupOverviewByUserName(cloudId, userName);
      } catch (Exception e) {
        logger.trace("Delete job failed for Daily User Backup Overview "+e);
        logger.error("Delete job failed forDaily User Backup Overview for USER"+userName+e.getMessage());
      }
      try {
        // Delete devices for deleted user
		deviceDao.deleteAllDeviceByUserName(cloudId,cloudName,userName);
    } catch (Exception e) {
      logger.trace("Delete job failed for delete devices "+e);
      logger.error(userName+e.getMessage());
    }
      // Subtract the user's utilized storage from the total sync size
      try {
    	  // The user is read with getUserInfoByName here, while the legal-hold check above used
    	  // getUserByName; a missing user or missing overview skips the subtraction silently.
    	  User user=userDao.getUserInfoByName(cloudId, userName);
    	  if(user !=null) {
    		 UserSyncOverView userSyncOverView = user.getUserSyncOverView();
    		 if(userSyncOverView !=null) {
	    		 long actual=0;
	        	  // The stored utilization is converted through Double and truncated to whole
	        	  // units, so a value of 1536.9 becomes 1536.
	        	  long fileSize=new Double(userSyncOverView.getStorageUtilized()).longValue();
	        	  SyncOverView syncOverView=fileRevisionDao.getSyncOverview(cloudId);
	        	  long total=syncOverView.getTotalSizeUploaded();
	        	  // The cloud-wide upload total is lowered by that amount with no lower bound,
	        	  // e.g. a total of 10000 minus 1536 is saved as 8464. A missing sync overview
	        	  // throws into the catch below before anything is written.
	        	  actual=total-fileSize;
	        	  syncOverView.setTotalSizeUploaded(actual);
	        	  fileRevisionDao.saveSyncOverview(cloudId, syncOverView);
	        	  // The user's overview is removed only after the lowered total has been saved, so
	        	  // a failed save leaves it in place.
	        	  userSyncOverViewDao.removeUserSyncOverViewToDB(cloudId, userSyncOverView);
    		 }
    	  }
    } catch (Exception e) {
      logger.trace("Delete job failed for updating the sync size >>>> "+e);
      logger.error("Delete job failed for updating the sync size >>>> "+userName+e.getMessage());
    }
      
      try {
    	  // The shared revision ids are read from revision records, so they are gathered before
    	  // removeRevisionsByUserName runs and are handed to it together with the user name.
    	  List<ObjectId> allMySharedFilesIds=getAllMySharedFilesIds(cloudId,cloudName,userName);
    	  fileRevisionDao.removeRevisionsByUserName(cloudId,userName,allMySharedFilesIds);
      } catch (Exception e) {
        logger.trace("Delete job failed for delete revisions >>>> "+e);
        logger.error("Delete job failed for delete revisions >>>> "+userName+e.getMessage());
      }
      try {
    	  List<ObjectId> sharedConsolidatedFiles=new ArrayList<ObjectId>();
    	  // The consolidated images the user shares are looked up before the removal and passed to
    	  // it, in the same way as the shared revision ids above.
    	  sharedConsolidatedFiles=getSharedConsIds(cloudId, cloudName,userName);
		  fileRevisionDao.removeConsolidatedImagebyUserName(cloudId,userName,sharedConsolidatedFiles);      } 
      catch (Exception e) {
        logger.trace("Delete job failed for delete ConsolidatedImage >>>> "+e);
        logger.error("Delete job failed for delete ConsolidatedImage >>>> "+userName+e.getMessage());
      }
      
      
    }else {
      logger.debug("...user under legalhold...."+userName);
    }
  }

  @Autowired
  public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
    this.backUpImageDao = backUpImageDao;
  }

  /**
   * For each deleted backup file that no other record names as its dedup parent, queues its chunk
   * for external-storage deletion when the file has no dedup parent of its own, then deletes its
   * row. Files that do reference a parent are deleted without queuing a chunk. Files still
   * referenced as a parent are left untouched. The count logged at the end covers only the queued
   * chunks, not the deleted rows.
   */
  @Override
  public void deleteODTableEntriesAndMarkchunksToDelete(int cloudId,String cloudName, String userName,
      List<BackupFile> deletedBackupFiles) {
    int count = 0;
    logger.debug("backup file Count before>>>>>>>>>>>>>>>>> check"+deletedBackupFiles.size());
    for (BackupFile backupFile : deletedBackupFiles) {
      boolean canBeDeleted = checkPrelimConditionsBeforeDelete(cloudId, cloudName, userName, backupFile);
      if (canBeDeleted) {
        // No dedup parent, so it is safe to mark the chunk for deletion
        if (StringUtils.isEmpty(backupFile.getDedupBackupId())) {
          count++;
          // Only the first chunk file's name is queued; an empty chunk list throws here and ends
          // the loop for all remaining files.
          StringBuilder chunkFileName = new StringBuilder(backupFile.getChunkFiles().get(0).getFileName());
          // Append the backup id when the chunk file name has no extension
          int occurance=org.apache.commons.lang3.StringUtils.countMatches(chunkFileName.toString(), ".");
          if(occurance==0) {
        	  chunkFileName.append("."+backupFile.getId().toString());
          }
          deleteExternalStorageDao.insertBackupFileForDeletion(cloudId, chunkFileName.toString(), userName,
              backupFile.getMd5());
        }
        // delete the backup file entry
      	  externalStorageBackupFileDao.deleteBackupFile(cloudId,cloudName, userName, backupFile.getId().toString());
        
      }
    }
    logger.debug("backup file Count After>>>>>>>>>>>>>> check"+count);
  }

  /**
   * Returns false when some backup file carries this file's id as its dedup backup id, meaning
   * another record still points at it; a null lookup result means nothing depends on it.
   */
  private boolean checkPrelimConditionsBeforeDelete(int cloudId,String cloudName, String userName,
      BackupFile backupFile) {
    boolean canBeDeleted = true;
    BackupFile parentFile = externalStorageBackupFileDao.getBackupFileForDedupBackupId(cloudId, cloudName,
        userName, backupFile.getId().toString());
    if (parentFile != null) {
      logger.debug("inside parent file is not null>>>>>>>>"+parentFile.getFileName());
      canBeDeleted = false;
    }
    return canBeDeleted;
  }

  @Autowired
  public void setDeleteExternalStorageDao(DeleteExternalStorageDao deleteExternalStorageDao) {
    this.deleteExternalStorageDao = deleteExternalStorageDao;
  }

  @Autowired
  public void setBackupBatchDao(BackupBatchDao backupBatchDao) {
    this.backupBatchDao = backupBatchDao;
  }

  @Autowired
  public void setDeviceDao(DeviceDao deviceDao) {
    this.deviceDao = deviceDao;
  }

  @Override
  public long getCountOfODTable(int cloudId,String cloudName, String userName) {
    return externalStorageBackupFileDao.getCountOfTheTable(cloudId, cloudName, userName);
  }

  @Override
  public List<BackupFile> getBackupFiles(int cloudId,String cloudName, String userName, int skipValue) {
    return externalStorageBackupFileDao.getBackupFiles(cloudId, cloudName, userName, skipValue);
  }

  /**
   * cloudName is not forwarded; the lookup uses only the cloud id, the user name and the candidate
   * ids.
   */
  @Override
  public List<ObjectId> getDeletedBackupIds(int cloudId,String cloudName, String userName, List<ObjectId> backupIds) {
    return backUpImageDao.getListOfDeletedBackupIds(cloudId, userName, backupIds);
  }

  /**
   * Records a deleted-user entry: BeanUtils copies the readable properties with matching names and
   * compatible types from the live user, then the user name, a timestamp and the user's device
   * UUIDs are set over them. BeanUtils rejects a null source, so an unknown user throws here. The
   * method always returns true; any failure surfaces as an exception.
   */
  @Override
  public boolean saveDeletedUser(int cloudId,String cloudName, String userName) {
	  DeletedUser deletedUser = new DeletedUser();
      User user = userDao.getUserByName(cloudId, userName);
      
      BeanUtils.copyProperties(user, deletedUser);
    List<String> deviceUUIDs = new ArrayList<>();
    List<Device> allDevicesForUser = deviceDao.getAllDeviceByUserName(cloudId, userName);

    if (allDevicesForUser != null) {
      for (Device device : allDevicesForUser) {
        // Null devices and devices without a UUID are skipped, so the UUID list may be shorter
        // than the device list, or empty.
        if (device != null && device.getDeviceUUID() != null) {
          deviceUUIDs.add(device.getDeviceUUID());
        }
      }
    }
   
    deletedUser.setUserName(userName);
    // Stored as epoch milliseconds written as a decimal string.
    deletedUser.setLastModifiedTimestamp(String.valueOf(System.currentTimeMillis()));
    deletedUser.setDeviceUUIDs(deviceUUIDs);

    deletedUserDao.saveDeletedUser(cloudId, cloudName,deletedUser);

    return true;
  }

  @Autowired
  public void setDeletedUserDao(DeletedUserDao deletedUserDao) {
    this.deletedUserDao = deletedUserDao;
  }

  @Autowired
  public void setBackupAHDao(BackupAHDao backupAHDao) {
    this.backupAHDao = backupAHDao;
  }

  /**
   * Dereferences the backup table first, scoped to the device when one is given and otherwise to
   * the user, then the user's sync files, which ignore the device.
   */
  @Override
  public void dereferenceChunksInBackupImages(int cloudId,String cloudName, String userName, Device device) {
    dereferanceBackupTable(cloudId, cloudName, userName, device);
    dereferanceSyncTable(cloudId, cloudName, userName);
  }

  /**
   * Repeats fetch, decrement and delete until getAllSyncFiles returns an empty list, so the loop
   * ends only when deleteSyncFiles removes every fetched id. The user's shared revision ids are
   * computed once and passed to every fetch.
   */
  private void dereferanceSyncTable(int cloudId,String cloudName,String userName) {
	  List<ObjectId> allMySharedFilesIds=getAllMySharedFilesIds(cloudId,cloudName,userName);
    List<BackupFile> backupFiles = externalStorageBackupFileDao.getAllSyncFiles(cloudId,cloudName, userName,allMySharedFilesIds);
    int counter = 1;
    // Sync chunk lookups always use the dedup scope "USER", unlike the backup table, which reads
    // the scope from the user's backup policy.
    String dedupVal = "USER";
    while (!CollectionUtils.isEmpty(backupFiles)) {
      logger.debug("Inside dereferencing chunk files in loop size is>>>"+backupFiles.size());
    	List<ObjectId> objectIds = new ArrayList<>();
        for(BackupFile backUpImage : backupFiles) {
        	// The id is collected before the chunk check, so records without chunks are deleted as
        	// well.
        	objectIds.add(backUpImage.getId());
         if (backUpImage.getChunkFiles() != null
              && !CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
          for (ChunkFile chunkFile : backUpImage.getChunkFiles()) {
        	  ChunkDetail chunkDetail = null;
            	  // Chunks are matched by md5 under the exact user name first; only when that
            	  // finds nothing is the case-insensitive name search tried. The sync path passes
            	  // the uploaded timestamp as the time for the dedup-start comparison.
            	  chunkDetail = getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(cloudId, backUpImage.getUserName(),
                        backUpImage.getUploadedTimestamp(), dedupVal, chunkFile, chunkDetail,false);
                  if(chunkDetail == null) {
                	  logger.debug("................chunk detail is empty for userName "+userName + " so search with userName case insesitive...........");
                	  chunkDetail = getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(cloudId, backUpImage.getUserName(),
                              backUpImage.getUploadedTimestamp(), dedupVal, chunkFile, chunkDetail,true);
                  }
              if (chunkDetail != null) {
                try {
                  // Saved through updateChunkDetail, whereas the backup-table and purge paths use
                  // saveChunkDetail.
                  chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
                  externalStorageBackupFileDao.updateChunkDetail(cloudId, chunkDetail);
                  logger.debug(" Chunk updated succcessfully for delete ..........");
                } catch (OptimisticLockingFailureException e) {
                  logger.trace(""+e);
                  logger.error("Exception while removing backup image :" + e.getMessage());
                  int count = 0;
                  int maxTries = registry.get(cloudId).getMaxRetryForChunkUpdate();
                  retryDereferenceChunk(cloudId, chunkFile, count, maxTries, backUpImage.getUserName(),
                		  backUpImage.getUploadedTimestamp(),dedupVal);
                }
              }
            
          }
        }
        }
          // The batch is deleted only after all its chunks were processed; records whose chunk
          // decrements ran out of retries are deleted all the same.
          externalStorageBackupFileDao.deleteSyncFiles(cloudId, objectIds,cloudName);
          backupFiles = externalStorageBackupFileDao.getAllSyncFiles(cloudId, cloudName,userName,allMySharedFilesIds);
      // counter feeds only the log message.
      counter++;
      logger.debug("dereferencing the chunk in loop size is>>"+backupFiles.size()+"loop count:"+counter);
    }
   
  }

/**
 * Chooses images by device when one is given, taking the user name from the device, and otherwise
 * by user name within the user's sync destination collection. With neither, the list stays null
 * and the loop is skipped. The dedup scope comes from the user's backup policy and is null when
 * the user or policy is missing.
 */
private void dereferanceBackupTable(int cloudId,String cloudName, String initialUserName, Device device) {
	 String userName=initialUserName;
	 List<BackUpImage> backupImages=null;
	 String destColle=null;
	  if(device!=null) {
		  backupImages=backUpImageDao.getAllFilesForDevice(cloudId,cloudName,device);
		  userName=device.getUserName();
	  }else if(userName!=null) {
		  User user=userDao.getUserInfoByName(cloudId, userName);
		  if(user !=null) {
			  destColle=user.getSyncDestinationCollection();
		  }
		  backupImages = backUpImageDao.getAllFilesForUserName(cloudId,cloudName, userName,destColle);

	  }
   

    int counter = 1;
    String dedupVal = getDedupValue(cloudId, userName);
    while (!CollectionUtils.isEmpty(backupImages)) {
      logger.debug("Inside dereferencing chunk files in loop size is>>>"+backupImages.size());
    	List<ObjectId> objectIds = new ArrayList<>();
        for(BackUpImage backUpImage : backupImages) {
        	objectIds.add(backUpImage.getId());
         if (backUpImage.getChunkFiles() != null
              && !CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
          for (ChunkFile chunkFile : backUpImage.getChunkFiles()) {
        	  // skip chunks that have no md5
        	  if(org.apache.commons.lang3.StringUtils.isEmpty(chunkFile.getMd5())) {
        		  continue;
        	  }
        	  ChunkDetail chunkDetail = null;
            	  // The backup path uses the image's last server-modified time, not its upload
            	  // time, for the dedup-start comparison.
            	  chunkDetail = getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(cloudId, backUpImage.getUserName(),
                        backUpImage.getLastServerModifiedTime(), dedupVal, chunkFile, chunkDetail,false);
                  if(chunkDetail == null) {
                	  logger.debug("................chunk detail is empty for userName "+userName + " so search with userName case insesitive...........");
                	  chunkDetail = getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(cloudId, backUpImage.getUserName(),
                              backUpImage.getLastServerModifiedTime(), dedupVal, chunkFile, chunkDetail,true);
                  }
              if (chunkDetail != null) {
                try {
                  chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
                  externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetail);
                  logger.debug(String.valueOf(chunkDetail.getId())+" Chunk updated succcessfully for delete NEW............"+chunkDetail.getRefCount()+"...."+chunkDetail.getEncodedName());
                } catch (OptimisticLockingFailureException e) {
                  logger.trace(""+e);
                  logger.error("Exception while removing backup image :" + e.getMessage());
                  int count = 0;
                  int maxTries = registry.get(cloudId).getMaxRetryForChunkUpdate();
                  retryDereferenceChunk(cloudId, chunkFile, count, maxTries, backUpImage.getUserName(),
                		  backUpImage.getLastServerModifiedTime(),dedupVal);
                }
              }
            
          }
        }
        }
        // The delete receives the same device and destination collection that the fetch used, so
        // the refetch below sees what remains of the same set.
        backUpImageDao.bulkDeleteBackupFiles(cloudId,cloudName, objectIds,device,destColle);
       // The refetch repeats the branch chosen at the top, so the loop keeps working through one
       // set of images until it is empty.
       if(device!=null) {
    	   backupImages=backUpImageDao.getAllFilesForDevice(cloudId,cloudName,device);
       }else if(userName!=null) {
    	   backupImages = backUpImageDao.getAllFilesForUserName(cloudId,cloudName, userName,destColle);
       }
      counter++;
      logger.debug("dereferencing the chunk in loop size is>>"+backupImages.size()+"loop count:"+counter);
    }
   
  }
  
  /**
   * Picks one chunk detail for an md5. When the cloud has a dedup start time and serverModTime is
   * nonzero, the candidate must be created on the same side of that time as the image: with a
   * start of 1000 and an image time of 1500, a candidate created at 1200 is taken and one at 800
   * is skipped. An image time equal to the start uses the "before" filter, and a candidate created
   * exactly at the start passes neither. Otherwise the first candidate wins. The passed
   * chunkDetail is returned unchanged when no candidates exist.
   */
  private ChunkDetail getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(int cloudId, String userName,long serverModTime,String dedupVal,
		  ChunkFile chunkFile,ChunkDetail chunkDetail,boolean caseInsensitiveCheck) {
	List<ChunkDetail> chunkDetailList=externalStorageBackupFileDao.getChunkDetailListForMd5(cloudId, chunkFile.getMd5(),dedupVal,userName,false,caseInsensitiveCheck);
	logger.debug("chunkDetail list:"+chunkDetailList);
	if(org.apache.commons.collections.CollectionUtils.isNotEmpty(chunkDetailList)) {
		// Cloud settings are loaded for this cloudId on every lookup that finds candidates.
		CloudSettings cloudSettings=externalStorageBackupFileDao.getCloudSettings(cloudId);
		if(cloudSettings!=null && cloudSettings.getDedupStartTime()!=0 && serverModTime!=0) {
			logger.debug(cloudSettings.getDedupStartTime() + "cloudSettings.getDedupStartTime()+ :backupImage.getLastServerModifiedTime() :"+serverModTime );
			 if (serverModTime > cloudSettings.getDedupStartTime()) {
				  chunkDetail = chunkDetailList.stream().filter(chunkDetail1 -> chunkDetail1.getChunkCreatedTime() > cloudSettings.getDedupStartTime()).findFirst()
						  .orElse(null);
				 
			   } else {
				   chunkDetail = chunkDetailList.stream().filter(chunkDetail1 -> chunkDetail1.getChunkCreatedTime() < cloudSettings.getDedupStartTime()).findFirst()
						  .orElse(null);
			   }
		}else {
			// Without a dedup start time, or for an image time of 0, the DAO's first candidate is
			// taken whatever its creation time.
			chunkDetail = chunkDetailList.get(0);
			
		}
		
	
	}
	return chunkDetail;
	  
  }
  
  /**
   * Dedup scope from the user's backup policy; null when the user or the policy cannot be found,
   * and that null is then passed on to every chunk lookup.
   */
  private String getDedupValue(int cloudId,String userName) {
    String dedupVal = null;
    User user = userDao.getUserInfoByName(cloudId, userName);
    if (user != null) {
      BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(cloudId, user.getPolicyName());
      if (backupPolicy != null) {
        dedupVal = backupPolicy.getDedup();
      }
    }
    return dedupVal;
  }

  /**
   * Retries a single decrement until one attempt saves. Each attempt rereads the chunk detail,
   * exact name first and then case-insensitive, so it starts from fresh data. A failed attempt
   * raises count: with startCount 0 and maxTries 3, the third failure makes count 3 and the loop
   * stops without the decrement. A maxTries of zero or less is never matched by the incremented
   * count, so attempts then continue until one succeeds.
   */
  private void retryDereferenceChunk(int cloudId,ChunkFile chunkFile, int startCount, int maxTries,
      String userName,long serverModTime,String dedupVal) {
    int count = startCount;
    do {
      try {
    	  logger.debug( " retry chunk update ..............." + chunkFile.getMd5());
    	  ChunkDetail chunkDetailObj = null;
    	  chunkDetailObj = getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(cloudId,  userName, serverModTime,dedupVal,
    			  chunkFile,chunkDetailObj,false);
    	  if(chunkDetailObj == null) {
        	  	  logger.debug("................chunk detail is empty for userName "+userName + " so search with userName case insesitive...........");
        	  	  chunkDetailObj = getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(cloudId,  userName, serverModTime,dedupVal,
        	  			  chunkFile,chunkDetailObj,true);
    	  }
    	  if(chunkDetailObj != null) {
        chunkDetailObj.setRefCount(chunkDetailObj.getRefCount() - 1);
    	  }
        logger.debug( chunkFile.getMd5() + " @@@@@@ ................ retry count " + count);
       
          externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetailObj);
        
        break;
      } catch (Exception ex) {
        logger.trace(""+ex);
        logger.error(" ex ..." + ex.getMessage());
        if (++count == maxTries)
          break;
      }
    } while (true);

  }

  /**
   * Removes the device's rows store by store, each in its own try block so a failure is logged and
   * the next store is still attempted. The device record itself goes last, after the rows tied to
   * its UUID. No legal-hold check is made on this path.
   */
  @Override
  public void deleteDBEntriesForDeletedDevice(int cloudId, Device device) {
	  logger.debug("deleting DBEntries for Device");
	  
    try {
      // Delete Alert History for deleted device
      alertHistoryDao.deleteAlertHistoryForDevice(cloudId, device);
    } catch (Exception e) {
      logger.trace("Delete job failed for alert history  "+e);
      logger.error("Delete job failed for alert history USER>>>>>>>"+device.getDeviceUUID()+e.getMessage());
    }
    
    try {
      deviceDao.deleteCapacitySavingsEntriesByDeviceUUID(cloudId, device);
    } catch (Exception e) {
      logger.trace("Delete job failed for delete devices "+e);
      logger.error("Delete job failed for delete devices deviceUUID>>>>>>>"+device.getDeviceUUID()+e.getMessage());
    }
    
    
    try {
      // Delete Backup Batch for deleted device
      backupBatchDao.deleteRecordsForDevice(cloudId, device);
    } catch (Exception e) {
      logger.trace("Delete job failed for backup batch "+e);
      logger.error("Delete job failed for backup batch deviceUUID>>>>>>>"+device.getDeviceUUID()+e.getMessage());
    }
    
    try {
        // Delete Daily User Backup Overview for deleted device
      dailyUserBackupOverviewDao.deleteDailyUserBackupOverviewByDeviceUUID(cloudId, device.getDeviceUUID());
    } catch (Exception e) {
      logger.trace("Delete job failed for Daily User BackupOverView  "+e);
      logger.error("Delete job failed for Daily User BackupOverView , deviceUUID>>>>>>>"+device.getDeviceUUID()+e.getMessage());
    }
    
    try {
      deviceDao.deleteLatestBkpInfoBuDeviceUUID(cloudId, device.getDeviceUUID());
    } catch (Exception e) {
      logger.trace("Delete job failed for deleteLatestBkpInfoBuDeviceUUID "+e);
      logger.error("Delete job failed for deleteLatestBkpInfoBuDeviceUUID deviceUUID>>>>>>>"+device.getDeviceUUID()+e.getMessage());
    }
    
    try {
      deviceDao.deleteDeviceByDeviceUUID(cloudId, device.getDeviceUUID());
    } catch (Exception e) {
      logger.trace("Delete job failed for delete devices "+e);
      logger.error("Delete job failed for delete devices deviceUUID>>>>>>>"+device.getDeviceUUID()+e.getMessage());
    }
  }

  /**
   * Reports true only when no device of the user still has a backup image, no backup batch is
   * left, the sync-file lookup (given the user's shared revision ids) finds nothing, and no
   * deleted-backup-file record remains.
   */
  @Override
  public boolean isDeletedUserCleaned(int cloudId,String cloudName, String userName) {
    List<Device> devices = deviceDao.getDeviceByUserName(cloudId, userName);
    BackUpImage backupImage = null;
    if (devices != null) {
      for (Device device : devices) {
        // The device scan stops at the first image found, since a single image is enough to make
        // the result false.
        backupImage = backUpImageDao.getBackupimgaeByUserNameAndDevice(cloudId, userName, device);
        if (backupImage != null) {
          break;
        }
      }
    }
    BackupBatch backupBatch = backupBatchDao.getBackupBatchByUserName(cloudId, userName);
    
    List<ObjectId> allMySharedFilesIds=getAllMySharedFilesIds(cloudId,cloudName,userName);
	FileRevision fileRevision = externalStorageBackupFileDao.getSyncFileByUserName(cloudId, cloudName,userName,allMySharedFilesIds);
    if (backupImage == null && backupBatch == null && fileRevision == null ) {
    	// Even with every other store empty, a remaining deleted-backup-file record keeps the user
    	// counted as not yet cleaned.
    	if (backUpImageDao.getDeletedBkpFileByUserName(cloudId, userName) != null){
    		return false;
    	}
      return true;
    }
    return false;
  }

  /**
   * Runs two passes over one cloud. The first covers backup policies without legal hold whose days
   * to keep deleted files is neither 0 nor -1; the second covers office policies. For each
   * qualifying policy a cutoff of now minus N days is built (N = 30 moves the calendar 30 days
   * back), though the per-device code recomputes the cutoff from the policy.
   */
  @Override
  public void deleteBackupFileByPolicy(Cloud cloud) {
	    int cloudId=cloud.getCloudId();
	    List<BackupPolicy> allBackupPolicies = backupPolicyDao.getAllBackupPolicies(cloud.getCloudId());

	    for (BackupPolicy backupPolicy : allBackupPolicies) {
	      if ( backupPolicy != null && !backupPolicy.isLegalHoldEnabled()
	        && backupPolicy.getNoOfDaysToKeepDeletedFiles() != 0
	          && backupPolicy.getNoOfDaysToKeepDeletedFiles() != -1) {
				long noOfDays= backupPolicy.getNoOfDaysToKeepDeletedFiles();
				logger.debug("...........backupPolicy.getNoOfDaysToKeepDeletedFiles().........."+noOfDays);
				Calendar cal=Calendar.getInstance();
				cal.add(Calendar.DAY_OF_YEAR, -(int)noOfDays);
				long noOfDaysAgoTimeStamp = cal.getTimeInMillis();
				deleteFilesByUsers(cloud,cloudId, backupPolicy, noOfDaysAgoTimeStamp,null);
			
	      }
	    }
	    
	    List<OfficeBackupPolicy> allPolicies=oneDriveBackupPolicyDao.loadAllOneDriveBackupPolicies(cloud.getCloudId());
	    for(OfficeBackupPolicy policy : allPolicies) {
	    	logger.debug(policy.getPolicyName() +"...........officebackupPolicy..........."+policy.getPurgeDeletedFilesOlderThan());
	    	// An office policy enters the file purge when either its mail purge or its file purge
	    	// value is something other than 0 or -1; noOfDays is read from the file value even
	    	// when only the mail value qualified, and the per-device code picks its own value by
	    	// device type.
	    	if(policy!= null && !policy.isLegalHoldEnabled() && (( policy.getPurgeDeletedMailsOlderThan() !=0 && policy.getPurgeDeletedMailsOlderThan() !=-1 ) || (policy.getPurgeDeletedFilesOlderThan()!=0 &&policy.getPurgeDeletedFilesOlderThan()!=-1))) {
	    		long noOfDays = policy.getPurgeDeletedFilesOlderThan();
	    		logger.debug(policy.getPolicyName() +"...........officebackupPolicy.getNoOfDaysToKeepDeletedFiles().........."+noOfDays);
				Calendar cal=Calendar.getInstance();
				cal.add(Calendar.DAY_OF_YEAR, -(int)noOfDays);
				long noOfDaysAgoTimeStamp = cal.getTimeInMillis();
				deleteFilesForOfficeProductByUsers(cloud,cloudId, null, noOfDaysAgoTimeStamp,policy);
	    	}
	    		// A separate test, so one policy can go through both the file purge above and this
	    		// deleted-mails pass.
	    		if(policy!= null && !policy.isLegalHoldEnabled() && policy.getDeletedMailsOlderThan()!=0 && policy.getDeletedMailsOlderThan()!=-1) {
		    		long noOfDays = policy.getDeletedMailsOlderThan();
		    		logger.debug(policy.getPolicyName() +"...........officebackupPolicy.getDeletedMailsOlderThan().........."+noOfDays);
					Calendar cal=Calendar.getInstance();
					cal.add(Calendar.DAY_OF_YEAR, -(int)noOfDays);
					long noOfDaysAgoTimeStamp = cal.getTimeInMillis();
					deleteMailsForUsers(cloud,noOfDaysAgoTimeStamp, policy);
		    	
		    }
	    	
	    	
	    }
  }

  /**
   * Loads the users assigned to this office policy's name and type and purges each active user not
   * under legal hold, passing the policy as the office policy and no backup policy.
   */
  private  void deleteFilesForOfficeProductByUsers(Cloud cloud, int cloudId,OfficeBackupPolicy backupPolicy, long noOfDaysAgoTimeStamp,OfficeBackupPolicy oneDrivePolicy) {
	    List<String> policyNames=new ArrayList<>();
	    policyNames.add(oneDrivePolicy.getPolicyName());
	    List<User> userList = userDao.getAllUsersByPolicyNames(cloud.getCloudId(),policyNames,oneDrivePolicy.getPolicyType());
	    if (!CollectionUtils.isEmpty(userList)) {
	    	for (User user : userList) {
	    		logger.debug(user.isActive()+"..user files to delete..."+user.getUserName());
	    		if (user != null && user.isActive()) {
	    			boolean userUnderLegalHold=isUserUnderLegalHoldForUserName(cloudId,user.getUserName());
	    			logger.debug("deleting for user>>>>>>>>>>>"+userUnderLegalHold);
	    			if(!userUnderLegalHold) {
	    					deleteFileByUserAndPolicy(cloud, cloudId, null, noOfDaysAgoTimeStamp, user,oneDrivePolicy);
	    				}
	    	      }
	    	    }
	    	  }
        }
  
  /**
   * True when the user's backup policy has legal hold enabled; the check stops there. Otherwise it
   * is true when the office policy named by the user's OneDrive policy name has legal hold
   * enabled. An unknown user makes reading its policy name throw.
   */
  public boolean isUserUnderLegalHoldForUserName(int cloudId,String userName) {
	  boolean userUnderLegalHold=false;
	  User user = userDao.getUserByName(cloudId, userName);
	  BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(cloudId, user.getPolicyName());
	  if (backupPolicy != null && backupPolicy.isLegalHoldEnabled()) {
		  logger.debug("User cannot be admin He/She is under legal hold .......");
		  userUnderLegalHold=true;
		  return userUnderLegalHold;
	  }
	  OfficeBackupPolicy officeBackupPolicy=userDao.getOfficeBackupPolicyByPolicyName(cloudId, user.getOneDrivePolicyName());
	  if(officeBackupPolicy != null && officeBackupPolicy.isLegalHoldEnabled()) {
		  logger.debug("User cannot be admin He/She is under legal hold ......."+officeBackupPolicy.getPolicyName());
		  userUnderLegalHold=true;
		  return userUnderLegalHold;
	  }
	  
	 return userUnderLegalHold;
  }
  
  /**
   * Purges old deleted files on every device of one user. With an office policy the office devices
   * are loaded, otherwise with a backup policy the backup devices. Each device is rechecked for
   * legal hold by its own user name, then a day count and cutoff are chosen by device type, every
   * folder of the device is collected, and each folder's children are paged through and filtered
   * batch by batch.
   */
  private  void deleteFileByUserAndPolicy(Cloud cloud, int cloudId,BackupPolicy backupPolicy, long noOfDaysAgoTimeStamp, User user,OfficeBackupPolicy officeBackupPolicy) {
        	List<Device> devices = new ArrayList<>();
        	String dedupVal = "";
		logger.debug(".....Inside backupPolicy...");
		if (officeBackupPolicy != null) {
			logger.debug(".....Inside ondrive policy...");
			dedupVal = getDedupValueForOneDrive(cloudId, user);
			devices = deviceDao.getAllOfficeDevicesByUserNameForDelete(cloud.getCloudId(), user.getUserName());
		} else if (backupPolicy != null) {
			logger.debug(".....Inside backupPolicy...");
			devices = deviceDao.getAllBackupDeviceByUserName(cloud.getCloudId(), user.getUserName());
			dedupVal = getDedupValueForBackup(cloudId, user);
		} 
		// An empty device list is only logged; the loop below then does nothing.
		if (CollectionUtils.isEmpty(devices)) {
			logger.debug("...no devices for user..." + user.getUserName());
		}
		for (Device device : devices) {
		boolean userUnderLegalHold=isUserUnderLegalHoldForUserName(cloudId,device.getUserName());
		logger.debug(user.getUserName()+"deleting for user>>>>>>>>>>>"+userUnderLegalHold);
		logger.debug("deleting for use1r>>>>>>>>>>>"+ device.getOsType());
		if(!userUnderLegalHold) {
			// noOfDays stays 0 when no branch below applies, for example an office device under a
			// backup policy, and the filter then uses the current time as its cutoff.
			int noOfDays =0;
			// Office devices are recognised by osType, while the OUTLOOK and SHAREPOINT branches
			// below compare deviceType.
			boolean isOfficeDevice=checkIfOfficeProduct(device);
			if (officeBackupPolicy != null && isOfficeDevice) {
				dedupVal = officeBackupPolicy.getDedup();
				// OneDrive is matched on osType; a file purge value of 0 or -1 means no purge, and
				// the device is skipped.
				if(device.getOsType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.name().toString())) {
					if(officeBackupPolicy.getPurgeDeletedFilesOlderThan()==0 || officeBackupPolicy.getPurgeDeletedFilesOlderThan()==-1) {
						continue;
					}
					noOfDaysAgoTimeStamp = officeBackupPolicy.getPurgeDeletedFilesOlderThan();
					Calendar cal=Calendar.getInstance();
					cal.add(Calendar.DAY_OF_YEAR, -(int)noOfDaysAgoTimeStamp);
					noOfDaysAgoTimeStamp = cal.getTimeInMillis();
					noOfDays =officeBackupPolicy.getPurgeDeletedFilesOlderThan();
				}else if(device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name().toString())) {
					// This branch takes the purge-deleted-mails value and does not skip 0 or -1;
					// with 0 the cutoff is the current time.
					noOfDaysAgoTimeStamp= officeBackupPolicy.getPurgeDeletedMailsOlderThan(); 
					Calendar cal=Calendar.getInstance();
					cal.add(Calendar.DAY_OF_YEAR, -(int)noOfDaysAgoTimeStamp);
		   			noOfDaysAgoTimeStamp = cal.getTimeInMillis();
		   			noOfDays =officeBackupPolicy.getPurgeDeletedMailsOlderThan();
				}else if(device.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name().toString())) {
					if(officeBackupPolicy.getPurgeDeletedFilesOlderThan()==0 || officeBackupPolicy.getPurgeDeletedFilesOlderThan()==-1) {
						continue;
					}
					noOfDaysAgoTimeStamp = officeBackupPolicy.getPurgeDeletedFilesOlderThan();
					Calendar cal=Calendar.getInstance();
					cal.add(Calendar.DAY_OF_YEAR, -(int)noOfDaysAgoTimeStamp);
					noOfDaysAgoTimeStamp = cal.getTimeInMillis();
					noOfDays =officeBackupPolicy.getPurgeDeletedFilesOlderThan();
				}
			}
			
			// Non-office devices under a backup policy take the policy's days to keep deleted
			// files.
			if(backupPolicy!=null && !isOfficeDevice) {
   			noOfDaysAgoTimeStamp = backupPolicy.getNoOfDaysToKeepDeletedFiles();
   			Calendar cal=Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -(int)noOfDaysAgoTimeStamp);
   			noOfDaysAgoTimeStamp = cal.getTimeInMillis();
   			noOfDays = (int)backupPolicy.getNoOfDaysToKeepDeletedFiles();
   			}
				logger.debug(user.getUserName()+"....deleting for use1r>>>>>>>>>>>"+noOfDays);
   			// A null path starts the search at the device root; the result holds every folder
   			// found at any depth.
   			List<BackUpImage> backUpImages = getLatestFolderListRecursive(cloudId,
   					cloud.getCloudName(), device, null, 0);
				logger.debug(user.getUserName()+"....deleting for use1r2>>>>>>>>>>>"+backUpImages);
   			if (!CollectionUtils.isEmpty(backUpImages)) {
   				for (BackUpImage bkpFolder : backUpImages) {
					logger.debug(bkpFolder.getId().toString() + ".....$$$$$... started........" + bkpFolder.getFileName());
   					boolean isDeletedBkpFileNotEmpty = true;
   					List<ObjectId> ids = new ArrayList<ObjectId>();
   					// Pages through one folder: ids collects every id still present after a batch
   					// is processed and is passed back to getAllChildFilesOfFolder. The flag never
   					// changes, so the loop leaves only through the break when that call returns
   					// nothing.
   					while (isDeletedBkpFileNotEmpty) {
   						List<BackUpImage> backupImageFileList = new ArrayList<BackUpImage>();
   					    if (!org.apache.commons.lang3.StringUtils.isEmpty(bkpFolder.getDevicePath())) {
   							// The child path is the folder's device path, the separator and its
   							// name; a root folder with no device path is addressed by its name
   							// alone.
   							backupImageFileList = backUpImageDao.getAllChildFilesOfFolder(cloudId,
   							bkpFolder.getDevicePath() + CLOUD_PATH_SEPARATOR + bkpFolder.getFileName(),device, ids);
   						} else {
							logger.debug("....getAllChildFilesOfFolder...."+ bkpFolder.getFileName());
   							backupImageFileList = backUpImageDao.getAllChildFilesOfFolder(cloudId,bkpFolder.getFileName(), device, ids);
   						}
						if (CollectionUtils.isEmpty(backupImageFileList)) {
							break;
						}
   							logger.debug( noOfDays+"....backupImageFile-List-new.....-------" + backupImageFileList.size());								
   							// The filter removes each successfully deleted image from
   							// backupImageFileList in place, so the ids added next are only those
   							// of images kept or whose delete failed.
   							deleteBackupImageForDeletedFile(cloudId, backupImageFileList,device, noOfDaysAgoTimeStamp,
   									dedupVal, noOfDays);
   							if (!CollectionUtils.isEmpty(backupImageFileList)) {
   								ids.addAll(backupImageFileList.stream().map(file -> file.getId())
   										.collect(Collectors.toList()));
   							}
   							// Cleared only after its remaining ids were copied into ids.
   							backupImageFileList.clear();
							logger.debug(".........$$$$$$$$$$$$$................" + ids.size());
   						}
   					}
   				}
   			}
   		}
   	}
        
    
        /**
         * Delegates to getFilteredBackupImageList, which does all its deleting as a side effect.
         */
        private void deleteBackupImageForDeletedFile(int cloudId,List<BackUpImage> backupImageFileList,Device device, 
    			long noOfDaysAgoTimeStamp, String dedupVal,int noOfDays) {
    	getFilteredBackupImageList(cloudId, backupImageFileList, noOfDaysAgoTimeStamp,device,dedupVal,noOfDays);
    }
	/**
	 * Groups one batch by file name and tests the newest version of each group by last
	 * server-modified time. A group is purged only when that version has status DELETED and is
	 * older than now minus noOfDays; the passed timestamp is replaced by that recomputed cutoff.
	 * With noOfDays 30, versions ACTIVE at 100 days ago and DELETED at 40 days ago are both
	 * deleted, but if the DELETED version were 10 days old the group would stay. Versions of one
	 * name split across batches are judged separately. The returned list is always empty.
	 */
	private List<BackUpImage> getFilteredBackupImageList(int cloudId, List<BackUpImage> backUpImages,
    			long noOfDaysAgoTimeStamp,Device device,String dedupVal,int noOfDays) {
    		logger.debug("Inside getFilteredBackupImageList");
    		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
    		// groupingBy rejects a null key, so an image without a file name throws here.
    		Map<String, List<BackUpImage>> map = backUpImages.stream()
    				.collect(Collectors.groupingBy(BackUpImage::getFileName));
    		for (Map.Entry<String, List<BackUpImage>> entry : map.entrySet()) {
    			logger.debug(entry.getKey() + "...before..." + entry.getValue().size());
    			// A reversed sort followed by findFirst yields the newest version; groups are
    			// never empty, so get() always finds a value.
    			BackUpImage latestImage = entry.getValue().stream()
    					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get();
    			logger.debug(dedupVal+"............fileName..$$$$$$$$$$......."+latestImage.getFileName()  + ".........." + latestImage.getLastServerModifiedTime() + "...................noOfDaysAgoTimeStamp........."+noOfDaysAgoTimeStamp); 
    			logger.debug(latestImage.getStatus() + "...beforetatest..." + latestImage.getId().toString());
				if (latestImage != null && latestImage.getStatus().equalsIgnoreCase("DELETED")) {
					logger.debug(
							(latestImage.getLastServerModifiedTime() < noOfDaysAgoTimeStamp) + "............fileNamess........."
									+ latestImage.getFileName() + ".........."
									+ latestImage.getLastServerModifiedTime()
									+ "...................noOfDaysAgoTimeStamp........." + noOfDaysAgoTimeStamp);
					boolean officeProduct=false;
					if(device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name().toString())) {
						officeProduct = true;
					}
					else if(device.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name().toString())) {
						officeProduct = true;
					}
					else if(device.getDeviceType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.name().toString())) {
						officeProduct = true;
					}
					Calendar cal=Calendar.getInstance();
					// Recomputed for every group, so each group is tested against the current time
					// minus noOfDays.
					cal.add(Calendar.DAY_OF_YEAR, -noOfDays);
					noOfDaysAgoTimeStamp = cal.getTimeInMillis();
					logger.debug(latestImage.getSubject()+"....fileeliblefordelete..."+ (latestImage.getLastServerModifiedTime() < noOfDaysAgoTimeStamp));
					 if(latestImage.getLastServerModifiedTime() < noOfDaysAgoTimeStamp) {
						 logger.debug("..inside delet..." + noOfDaysAgoTimeStamp);
						 // The non-deleted versions are handled first by deleteLatestVerFiles,
						 // which also strips them from the qualified copy, so deleteAllFiles then
						 // handles only the DELETED versions and no image is processed twice.
						 List<BackUpImage> files=entry.getValue().stream().filter(file -> !file.getStatus().equalsIgnoreCase("DELETED")).collect(Collectors.toList());
						List<BackUpImage> qulifiedImagesToDelete = new ArrayList<BackUpImage>();
						 logger.debug("..inside delet1..." + files.size());
						 // A copy, so removals from it leave the map's group list untouched.
						 qulifiedImagesToDelete.addAll(entry.getValue());
						 deleteLatestVerFiles(cloudId, backUpImages, device, files, dedupVal, qulifiedImagesToDelete, officeProduct);
						 deleteAllFiles(cloudId, backUpImages, device, dedupVal, qulifiedImagesToDelete, officeProduct);
						
					}
		    		
				}
      
    		}
    		return filteredBackUpImages;
    	}
   		
   
	/**
	 * Dereferences chunks, deletes the record, then drops the image from qulifiedImagesToDelete,
	 * and from the caller's batch once the record is deleted. This shrinks
	 * the caller's batch and stops deleteAllFiles from handling it again.
	 */
	private void deleteLatestVerFiles(int cloudId,List<BackUpImage> backupImageFileList,Device device,List<BackUpImage> filteredBackupImageList,String dedupVal,
			List<BackUpImage> qulifiedImagesToDelete,boolean officeProduct) {
		long storageUtilized =0;
		long latestVersionChange=0;

		for (BackUpImage backupImage : filteredBackupImageList) {	
			// A failed dereference is only logged inside dereferenceChunkDetails, so the record is
			// deleted even when some ref counts were not lowered.
			dereferenceChunkDetails(cloudId,backupImage,dedupVal);
			boolean deleted=deleteBackupImage(cloudId,backupImage,device);
			storageUtilized+=backupImage.getSize();
			latestVersionChange+=backupImage.getSize();
			// A failed delete leaves the image in the caller's batch, so the caller adds its id to
			// the ids it passes back to getAllChildFilesOfFolder.
			if(deleted) {
				backupImageFileList.remove(backupImage);
			}
			qulifiedImagesToDelete.remove(backupImage);
		}
	}

	/**
	 * Dereferences and deletes every image in files1, which after deleteLatestVerFiles holds only
	 * the group's DELETED versions, and drops each successfully deleted one from the caller's
	 * batch.
	 */
	private void deleteAllFiles(int cloudId,List<BackUpImage> backupImageFileList,Device device,String dedupVal,
			List<BackUpImage> files1,boolean officeProduct) {
		long storageUtilized =0;
	
		for (BackUpImage backupImage : files1) {	
			dereferenceChunkDetails(cloudId,backupImage,dedupVal);
			boolean deleted=deleteBackupImage(cloudId,backupImage,device);
				storageUtilized+=backupImage.getSize();
			if(deleted) {
				backupImageFileList.remove(backupImage);
			}
		}
	}
 
    
    /**
     * A failed delete is only logged and reported as false, so the caller carries on with the next image.
     */
    private boolean deleteBackupImage(int cloudId,BackUpImage backupImage, Device device) {
    	try {
    		backUpImageDao.deleteBackupFile(cloudId, "", backupImage, device);
    		return true;
      } catch (Exception e) {
    	  logger.trace(""+e);
        logger.error("Exception while deleting backup files with backupId:" + e.getMessage());
        return false;
      }
    }
	/**
	 * Catches any exception from the dereference and logs it, so the record delete that follows
	 * still runs.
	 */
	private void dereferenceChunkDetails(int cloudId,
			BackUpImage deletedBkpFile, String dedupVal) {
		try {
			dereferenceChunkDetailsFromDeletedBackupFiles(cloudId, deletedBkpFile,dedupVal);
			} catch (Exception e) {
			logger.debug("unable to delete chunk details from deleted backup file");
			logger.trace("Exception"+e);
			logger.error("Exception for deleting chunk details" + e.getMessage());
			}
		      
    }
	
	/**
	 * Lowers chunk counts only for images whose storage place is CLOUD, compared ignoring case;
	 * chunks without an md5 are skipped. The lookup tries the exact user name and then the
	 * case-insensitive one and, unlike the backup-table path, applies no dedup-start-time
	 * matching.
	 */
	private void dereferenceChunkDetailsFromDeletedBackupFiles(int cloudId,BackUpImage deletedBackupFile,
			String dedupVal) {
    	if (deletedBackupFile.getChunkFiles() != null && !CollectionUtils.isEmpty(deletedBackupFile.getChunkFiles())
              && "CLOUD".equalsIgnoreCase(deletedBackupFile.getStoragePlace())) {
            for (ChunkFile chunkFile : deletedBackupFile.getChunkFiles()) {
            	if(org.apache.commons.lang3.StringUtils.isEmpty(chunkFile.getMd5())) {
              		  continue;
              	  }
                ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(cloudId,
                    chunkFile.getMd5(),dedupVal, deletedBackupFile.getUserName(), true,false);
                if(chunkDetail == null) {
                	 chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(cloudId,
                             chunkFile.getMd5(),dedupVal, deletedBackupFile.getUserName(), true,true);
                }
                if (chunkDetail != null) {
                  try {
                    chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
                    externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetail);
                    logger.debug(" Chunk updated succcessfully for delete backup image..........");
                  } catch (OptimisticLockingFailureException e) {
                    logger.trace(""+e);
                    logger.error("Exception while removing chunk details :" + e.getMessage());
                    int count = 0;
                    int maxTries = registry.get(cloudId).getMaxRetryForChunkUpdate();
                    retryDereferenceChunkForDeleteBkpFile(cloudId, chunkFile, count, maxTries,
                    		deletedBackupFile.getUserName(),dedupVal);
                  }
                }
              
            }
          }
    }
	
	/**
	 * Overload that takes the policy directly; a null policy gives a null scope, and the cloud id
	 * is not read.
	 */
	private String getDedupValue(int cloudId, BackupPolicy backupPolicy) {
		String dedupVal = null;
		if (backupPolicy != null) {
			dedupVal = backupPolicy.getDedup();
		}
		return dedupVal;
	}
	
	 /**
	  * Same retry scheme as retryDereferenceChunk, but it rereads through the restore lookup. When
	  * both lookups miss, the decrement throws on null; that exception is caught and counted as a
	  * failed attempt, so the loop ends after maxTries attempts.
	  */
	 private void retryDereferenceChunkForDeleteBkpFile(int cloudId,ChunkFile chunkFile, int startCount, int maxTries, String userName,String dedupVal) {
		    int count = startCount;
		    do {
		      try {
		    	  logger.debug( " retry chunk update ..............." + chunkFile.getMd5());
		    	  ChunkDetail chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(cloudId,
		                    chunkFile.getMd5(), dedupVal, userName, true, false);
		    	  if(chunkDetailObj == null) {
		    		  chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(cloudId,
		                      chunkFile.getMd5(), dedupVal, userName, true, true);
		    	  }
		        chunkDetailObj.setRefCount(chunkDetailObj.getRefCount() - 1);
		        logger.debug( chunkFile.getMd5() + " @@@@@@ ................ retry count " + count);
		       
		          externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetailObj);
		        
		        break;
		      } catch (Exception ex) {
		        logger.trace(""+ex);
		        logger.error(" ex ..." + ex.getMessage());
		        if (++count == maxTries)
		          break;
		      }
		    } while (true);

		  }

	
	/**
	 * Collects every folder of the device below path (the root when path is null or empty) and
	 * returns them in a new list, empty rather than null when nothing is found. The order is not
	 * fixed, because the walk runs in parallel.
	 */
	private List<BackUpImage> getLatestFolderListRecursive(int cloudId,String cloudName, Device device, String path,
	  		long serverModifiedTime) {
	  		String folderPath = "";
	  		if (!org.apache.commons.lang3.StringUtils.isEmpty(path)) {
	  			folderPath = PathConversionHelper.getServerCompatiblePath(path, false);
	  		}
	  		List<BackUpImage> backUpImages = new ArrayList<>();
	  		List<BackUpImage> backUpImageList = new ArrayList<>();
	  		// This property is read only when the common ForkJoinPool is created, so it has no
	  		// effect once that pool exists in the JVM.
	  		System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "10");
	  		getImmediateFolderChildren(cloudId, cloudName, device, folderPath,backUpImages);
	  		logger.debug("After getting all folders recursive final size:" + backUpImages.size());
	  		if(!CollectionUtils.isEmpty(backUpImages)) {
	  			backUpImageList.addAll(backUpImages);  
	  	   }else {
	  		   logger.debug("There is no file to Restore for DeviceUUID .............. "+device.getDeviceUUID());
	  	   }
	  		
	  		if(!CollectionUtils.isEmpty(backUpImageList)) {
	  			logger.debug("After getting all folders recursive final size:" + backUpImageList.size());
	  	  	   return backUpImageList;
	  	 }
	  	   logger.debug("...empty....");
	  	   return new ArrayList<BackUpImage>();
	  	}

  		/**
  		 * Adds the folders directly under folderPath to the shared list, then recurses into each
  		 * of them on a parallel stream; the recursion ends at folders that have no subfolders.
  		 */
  		private  void getImmediateFolderChildren(int cloudId,String cloudName,  Device device, String folderPath,
  		  			List<BackUpImage> backUpImages) {

  			logger.debug(
  		  		"inside getting all folders in recursive manner"
  		  				+ "getLatestFoldersRecursiveWithoutStatusAll............devicePath:"
  		  				+ folderPath);
  			 List<BackUpImage> backUpImagesTemp = backUpImageDao.getLatestFoldersRecursiveWithoutStatusAll(cloudId, cloudName,device,
  					folderPath );
  		// Parallel recursive calls append to one ArrayList, which is not thread-safe, so every
  		// append is made while holding its lock.
  		synchronized (backUpImages) {
  			backUpImages.addAll(backUpImagesTemp);
  		}
  		if (!CollectionUtils.isEmpty(backUpImagesTemp)) {
  			Stream<BackUpImage> stream = backUpImagesTemp.parallelStream();
  			stream.forEach(backUpImage -> {
  				// The child path is joined with a literal "/" here; a root folder with no device
  				// path is addressed by its name only.
  				String devicePath = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();
  				logger.debug("Inside loop after getting folders..bkpimages list size:" + backUpImagesTemp.size());
  				if (org.apache.commons.lang3.StringUtils.isEmpty(backUpImage.getDevicePath())) {
  					devicePath = backUpImage.getFileName();
  				}
  				logger.debug("Inside loop to get immediate folders deevicePath:" + devicePath);
  				getImmediateFolderChildren(cloudId, cloudName, device, devicePath, backUpImages);
  		});
  		}
  	}

    /**
     * Dedup scope from the user's backup policy; null for a null user or a missing policy.
     */
    private String getDedupValueForBackup(int cloudId,User user) {
  		String dedupVal = null;
  		if (user != null) {
  			BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(cloudId, user.getPolicyName());
  			if (backupPolicy != null) {
  				dedupVal = backupPolicy.getDedup();
  			}
  		}
  		return dedupVal;
  	}
    /**
     * Dedup scope from the office policy named by the user's OneDrive policy name; null when the
     * user or that policy is missing.
     */
    private String getDedupValueForOneDrive(int cloudId,User user) {
		String dedupVal = null;
		if (user != null) {
			OfficeBackupPolicy oneDrivePolicy = userDao.getOfficeBackupPolicyByPolicyName(cloudId, user.getOneDrivePolicyName());
			if (oneDrivePolicy != null) {
				dedupVal = oneDrivePolicy.getDedup();
			}
		}
		return dedupVal;
	}

	public BackupPolicyDao getBackupPolicyDao() {
		return backupPolicyDao;
	}

	@Autowired
	public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {
		this.backupPolicyDao = backupPolicyDao;
	}
    /**
     * Loads the users of this backup policy and purges each active user not under legal hold,
     * passing the backup policy on. The caller gives no office policy, so the backup branch of the
     * per-user purge runs.
     */
    private void deleteFilesByUsers(Cloud cloud, int cloudId,BackupPolicy backupPolicy, long noOfDaysAgoTimeStamp,OfficeBackupPolicy oneDrivePolicy) {
    List<User> userList = userDao.getUsersByBackupPolicyName(cloud.getCloudId(),backupPolicy.getPolicyName());
    if (!CollectionUtils.isEmpty(userList)) {
      for (User user : userList) {
        if (user != null && user.isActive()) {
        	boolean userUnderLegalHold=isUserUnderLegalHoldForUserName(cloudId,user.getUserName());
        	logger.debug(user.getUserName()+"...deleting for user>>>>>>>>>>>"+userUnderLegalHold);
        	if(!userUnderLegalHold) {
        		deleteFileByUserAndPolicy(cloud, cloudId, backupPolicy, noOfDaysAgoTimeStamp, user, oneDrivePolicy);	
        	}
        }
      }
    }
  }
	/**
	 * Returns the ids of the latest revisions of the consolidated files the user shares, not the
	 * consolidated ids themselves. With no shared files the revision query is skipped and an empty
	 * list is returned.
	 */
	private List<ObjectId> getAllMySharedFilesIds(int cloudId, String cloudName, String userName) {
	  	
		List<ObjectId> sharedConsolidatedFiles=new ArrayList<>();
		List<ObjectId> sharedRevisionIds=new ArrayList<>();
		sharedConsolidatedFiles=getSharedConsIds(cloudId, cloudName,userName);
		
    	if(!CollectionUtils.isEmpty(sharedConsolidatedFiles)) {
    		
	    	   List<FileRevision> fileElements=fileRevisionDao.getLatestByRevisionsByConsoIds(cloudId,cloudName, sharedConsolidatedFiles,userName);
	     	   for(FileRevision revisions: fileElements) {
	     		   sharedRevisionIds.add(revisions.getId());
	     	   }
    	    }
    	return sharedRevisionIds;
	}

	/**
	 * Maps each consolidated image the user shares to its id, keeping the DAO's order.
	 */
	private List<ObjectId> getSharedConsIds(int cloudId, String cloudName,String userName) {
		List<ObjectId> sharedConsolidatedFiles=new ArrayList<>();
		List<ConsolidatedImage> consolidatedImages=fileRevisionDao.getAllMySharedFiles(cloudId,cloudName,userName);
		for(ConsolidatedImage consolidatedImage: consolidatedImages) {
			sharedConsolidatedFiles.add(consolidatedImage.getId());
		}
		return sharedConsolidatedFiles;
	}
	
	  /**
	   * Loads the users of this office policy's name and type and runs the deleted-mails purge for
	   * each active user not under legal hold.
	   */
	  private void deleteMailsForUsers(Cloud cloud, long noOfDaysAgoTimeStamp,
				OfficeBackupPolicy officeBackupPolicy) {
		    int cloudId=cloud.getCloudId();
		    
		    List<String> policyNames=new ArrayList<>();
		    policyNames.add(officeBackupPolicy.getPolicyName());
		    List<User> userList = userDao.getAllUsersByPolicyNames(cloud.getCloudId(),policyNames,officeBackupPolicy.getPolicyType());
		    if (!CollectionUtils.isEmpty(userList)) {
		      for (User user : userList) {
		    	logger.debug(user.isActive()+"..user files to delete..."+user.getUserName());
		        if (user != null && user.isActive()) {
		        	boolean userUnderLegalHold=isUserUnderLegalHoldForUserName(cloudId,user.getUserName());
		        	logger.debug("deleting for user>>>>>>>>>>>"+userUnderLegalHold);
		        	if(!userUnderLegalHold) {
		        		deleteFileByUserAndPolicy(cloud, noOfDaysAgoTimeStamp, user, officeBackupPolicy);	
		        	}
		        }
		      }
		    }
		  }
		
		
		/**
		 * Deleted-mails purge for one user. Only devices whose deviceType is OUTLOOK are handled,
		 * and only when the policy's deleted-mails value is above 0. Each child batch is filtered
		 * against now minus that many days, and unlike the file purge a group is deleted when its
		 * newest version is older than the cutoff, whatever its status.
		 */
		private void deleteFileByUserAndPolicy(Cloud cloud, long noOfDaysAgoTimeStamp, 
				User user, OfficeBackupPolicy officeBackupPolicy) {
			 int cloudId=cloud.getCloudId();
			 logger.debug("##################deletedmailsolderthan###############"+user.getUserName());
		    	List<Device> devices = new ArrayList<>();
		    	String dedupVal = "";
				logger.debug(".....Inside backupPolicy...");
				if (officeBackupPolicy != null) {
					logger.debug(user.getUserName() + ".....Inside ondrive policy..." + officeBackupPolicy.getPolicyName());
					logger.debug(".....Inside ondrive policy12..." + user.getExchangePolicyName());
					devices = deviceDao.getAllOfficeDevicesByUserNameForDelete(cloud.getCloudId(), user.getUserName());
				}
				logger.debug(officeBackupPolicy.getPolicyName()+".....Inside ondrive policy12..." + user.getExchangePolicyName());
				logger.debug(".....Inside ondrive policy123..." + devices);
				if (CollectionUtils.isEmpty(devices)) {
					logger.debug(officeBackupPolicy.getPolicyName()+ "...no devices for user..." + user.getUserName());
				}
				for (Device device : devices) {
					if(device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name().toString())) {
					logger.debug(".....Inside ondrive policy1234..." + device.getDeviceName());
					boolean userUnderLegalHold=isUserUnderLegalHoldForUserName(cloudId,device.getUserName());
					logger.debug(user.getUserName()+"deleting for user>>>>>>>>>>>"+userUnderLegalHold);
					logger.debug("deleting for use1r>>>>>>>>>>>"+ device.getOsType());
					if(!userUnderLegalHold) {
						int noOfDays = 0;
						if (officeBackupPolicy != null) {
							dedupVal = officeBackupPolicy.getDedup();
							if(device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name().toString())) {
							// The purge-deleted-mails days set here are only logged; noOfDays and
							// the cutoff are set again from deletedMailsOlderThan before each
							// batch is filtered.
							noOfDaysAgoTimeStamp= officeBackupPolicy.getPurgeDeletedMailsOlderThan(); 
							Calendar cal=Calendar.getInstance();
			    			cal.add(Calendar.DAY_OF_YEAR, -(int)noOfDaysAgoTimeStamp);
				   			noOfDaysAgoTimeStamp = cal.getTimeInMillis();
				   			noOfDays =officeBackupPolicy.getPurgeDeletedMailsOlderThan();
						}
					}
						logger.debug(user.getUserName()+"....deleting for use1r>>>>>>>>>>>"+noOfDays);
					logger.debug("##################deletedmailsolderthan###############"+user.getUserName());
						if (officeBackupPolicy!=null && officeBackupPolicy.getDeletedMailsOlderThan() > 0 &&
								(device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name().toString()))) {
								logger.debug("...deletedmailsolderthan....."+officeBackupPolicy.getDeletedMailsOlderThan());
								List<BackUpImage> backUpImages = getLatestFolderListRecursive(cloudId,
								cloud.getCloudName(), device, null, 0);
								logger.debug(user.getUserName()+"....deleting for use1r2>>>>>>>>>>>"+backUpImages);
								if (!CollectionUtils.isEmpty(backUpImages)) {
									for (BackUpImage bkpFolder : backUpImages) {
										logger.debug(bkpFolder.getId().toString() + ".....$$$$$... started........" + bkpFolder.getFileName());
										boolean isDeletedBkpFileNotEmpty = true;
										List<ObjectId> ids = new ArrayList<ObjectId>();
										// Pages through the folder's children in the same way as
										// the file purge, leaving only through the break.
										while (isDeletedBkpFileNotEmpty) {
											List<BackUpImage> backupImageFileList = new ArrayList<BackUpImage>();
											   if (!org.apache.commons.lang3.StringUtils.isEmpty(bkpFolder.getDevicePath())) {
													backupImageFileList = backUpImageDao.getAllChildFilesOfFolder(cloudId,
													bkpFolder.getDevicePath() + CLOUD_PATH_SEPARATOR + bkpFolder.getFileName(),device, ids);
												} else {
												logger.debug("....getAllChildFilesOfFolder...."+ bkpFolder.getFileName());
													backupImageFileList = backUpImageDao.getAllChildFilesOfFolder(cloudId,bkpFolder.getFileName(), device, ids);
												}
											 if (CollectionUtils.isEmpty(backupImageFileList)) {
														break;
												   }
													logger.debug( noOfDays+"....backupImageFile-List-new.....-------" + backupImageFileList.size());
													if(officeBackupPolicy!=null) {
														 noOfDaysAgoTimeStamp= officeBackupPolicy.getDeletedMailsOlderThan();
										    		      Calendar cal=Calendar.getInstance();
										    			  	cal.add(Calendar.DAY_OF_YEAR, -(int)noOfDaysAgoTimeStamp);
										    		      	noOfDaysAgoTimeStamp = cal.getTimeInMillis();
										    		      noOfDays = officeBackupPolicy.getDeletedMailsOlderThan();
										    		      logger.debug(noOfDays+"....backupImageFile-List-newnoOfDaysAgoTimeStamp.....-------" + noOfDaysAgoTimeStamp);
													}
													// Successfully deleted images are removed from
													// backupImageFileList in place, so only the kept ids
													// are added to the paging list.
													deleteBackupImageMailsOlderForDeletedFile(cloudId, backupImageFileList,device, noOfDaysAgoTimeStamp,
													dedupVal, noOfDays);
												
												if (!CollectionUtils.isEmpty(backupImageFileList)) {
												ids.addAll(backupImageFileList.stream().map(file -> file.getId())
														.collect(Collectors.toList()));
											}
												backupImageFileList.clear();
											logger.debug(".........$$$$$$$$$$$$$................" + ids.size());
										}
									}
								}
							}
						}
					}
				}
			

		
	}
		/**
		 * Office products are recognised by an osType of OUTLOOK, ONEDRIVE or SHAREPOINT, ignoring
		 * case; a null device gives false.
		 */
		private boolean checkIfOfficeProduct(Device device) {
			boolean officeProduct=false;
			if(device!=null) {
				if (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name()) ||
								device.getOsType().equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())||
								device.getOsType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name()))
						officeProduct = true;
			}
			return officeProduct;
		}
		private void deleteBackupImageMailsOlderForDeletedFile(int cloudId, List<BackUpImage> backupImageFileList,
				Device device, long noOfDaysAgoTimeStamp, String dedupVal, int noOfDays) {
			
			getFilteredBackupImageListMailsOlderThan(cloudId, backupImageFileList, noOfDaysAgoTimeStamp,device,dedupVal,noOfDays);
		}
		/**
		 * Uses the same grouping and newest-version test as getFilteredBackupImageList, but
		 * without the DELETED status requirement. With 90 days, a mail whose newest version is 120
		 * days old has every version deleted, while one touched 60 days ago is kept. The cutoff is
		 * recomputed here from noOfDays, and the returned list is always empty.
		 */
		private List<BackUpImage> getFilteredBackupImageListMailsOlderThan(int cloudId, List<BackUpImage> backUpImages,
				long noOfDaysAgoTimeStamp, Device device, String dedupVal,int noOfDays) {
			logger.debug("Inside getFilteredBackupImageList");
    		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
    		Map<String, List<BackUpImage>> map = backUpImages.stream()
    				.collect(Collectors.groupingBy(BackUpImage::getFileName));
    		for (Map.Entry<String, List<BackUpImage>> entry : map.entrySet()) {
    			logger.debug(entry.getKey() + "...before..." + entry.getValue().size());
    			BackUpImage latestImage = entry.getValue().stream()
    					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get();
    			logger.debug(dedupVal+"............fileName..$$$$$$$$$$......."+latestImage.getFileName()  + ".........." + latestImage.getLastServerModifiedTime() + "...................noOfDaysAgoTimeStamp........."+noOfDaysAgoTimeStamp); 
    			logger.debug(latestImage.getStatus() + "...beforetatest..." + latestImage.getId().toString());
				if (latestImage != null) {
					logger.debug(
							(latestImage.getLastServerModifiedTime() < noOfDaysAgoTimeStamp) + "............fileNamess........."
									+ latestImage.getFileName() + ".........."
									+ latestImage.getLastServerModifiedTime()
									+ "...................noOfDaysAgoTimeStamp........." + noOfDaysAgoTimeStamp);
					boolean officeProduct=false;
					// Only OUTLOOK devices mark the batch as an office product here; the flag is
					// passed on to the delete helpers.
					if(device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name().toString())) {
						officeProduct = true;
					}
					Calendar cal=Calendar.getInstance();
					cal.add(Calendar.DAY_OF_YEAR, -noOfDays);
					noOfDaysAgoTimeStamp = cal.getTimeInMillis();
					logger.debug(latestImage.getSubject()+"....fileeliblefordelete..."+ (latestImage.getLastServerModifiedTime() < noOfDaysAgoTimeStamp));
					 if(latestImage.getLastServerModifiedTime() < noOfDaysAgoTimeStamp) {
						 logger.debug("..inside delet..." + noOfDaysAgoTimeStamp);
						 // As in the file filter, the non-deleted versions are handled first,
						 // leaving only the DELETED versions for deleteAllFiles.
						 List<BackUpImage> files=entry.getValue().stream().filter(file -> !file.getStatus().equalsIgnoreCase("DELETED")).collect(Collectors.toList());
						List<BackUpImage> qulifiedImagesToDelete = new ArrayList<BackUpImage>();
						 logger.debug("..inside delet1..." + files.size());
						 qulifiedImagesToDelete.addAll(entry.getValue());
						 deleteLatestVerFiles(cloudId, backUpImages, device, files, dedupVal, qulifiedImagesToDelete, officeProduct);
						 deleteAllFiles(cloudId, backUpImages, device, dedupVal, qulifiedImagesToDelete, officeProduct);
						
					}
		    		
				}
      
    		}
    		return filteredBackUpImages;
		}
		
		/**
		 * Returns true when the DAO finds at least one device of the user matching its os-type
		 * criterion, and false for a null or empty result.
		 */
		@Override
		public boolean isDeletedUserCleanedExceptGmailAndGDrive(int cloudId, String cloudName, String userName) {
		    List<Device> devices = deviceDao.getDeviceByUserNameAndOsTypeNotLikeGmailGdrive(cloudId, userName);
		    if(devices != null && !devices.isEmpty()) return true;
		    else return false;
		  }
    
}
