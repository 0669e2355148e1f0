/*
 * Validates a device's crawled file lists against stored backup records, records deleted files and
 * collects per-extension statistics, all scoped by cloud id and cloud name. A validation call
 * first requires a device with a known OS type and converts paths to server form for Windows
 * devices. It then writes DELETED revisions for the files the client reports as removed, and
 * queries existing BackUpImage rows for the new files. From those rows it builds a response that
 * holds files needing no upload and md5/id pairs the client can use for deduplication. The New
 * variant records deletions without looking up stored rows, can stop early when the cloud's crawl
 * flag is off, and leaves the no-upload list empty. Statistics are grouped by file extension
 * through StatisticsInfo holders and saved once per extension.
 */
package com.zallavia.bluvault.backup.delegate.impl;

import com.zallavia.bluvault.backup.delegate.BackupDelegate;
import org.springframework.stereotype.Service;
import com.zallavia.bluvault.backup.exception.ParacloudBackupException;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.backup.util.ObjectConversionHelper;
import com.zallavia.bluvault.udc.controller.BaseController;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.paracloud.element.BackupValidationElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.KeyValueElement;
import com.zallavia.paracloud.element.response.BackupListResponseElement;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackUpImageStatistics;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.share.service.SharedFileImageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class BackupDelegateImpl implements BackupDelegate {
   Logger logger = LogManager.getLogger(BackupDelegateImpl.class);

   /**
    * Matched as a substring of the lowercased OS type; any OS type containing it is treated as
    * non-Android, and every other value as Android.
    */
   private static final String WINDOWS_OS = "win";

   @Autowired
   private BackupService backupService;

   /**
    * Message used for every null device passed in; it names no particular device.
    */
   private static final String DEVICE_NOT_FOUND = "Device " + " not found ";

   @Autowired
   private SharedFileImageService sharedFileImageService;

   @Autowired
   private DeviceManagementService deviceManagementService;
   
   /**
    * Per-cloud configuration looked up by cloudId; it supplies the crawl flag and the
    * brevity-logging flag.
    */
   @Autowired
   CloudConfigRegistry registry;

   /**
    * The complete flag returns an empty response before any list is read or any deletion is
    * recorded, so first crawls send nothing back. Otherwise the steps run in a fixed order:
    * deletions are saved first, then one query result feeds both response lists.
    */
   @Override
   public BackupListResponseElement validateBackUpFiles(int cloudId, String cloudName,
                                                        String deviceRegid,
                                                        BackupValidationElement backupListElement,
                                                        boolean complete, Device device) {
      
      logger.debug("START of validate backup files.......");
      // Defaults to true, and only an OS type containing "win" flips it.
      boolean isAndroidDevice = true;     
     
      // A null device is rejected before its OS type is read.
      if (device == null) {
         throw new ParacloudBackupException(DEVICE_NOT_FOUND, 500);
      }
      String deviceOperatingSystem = device.getOsType();
      // The whole validation sits inside this check, so a device without an OS type ends in the
      // exception of the else branch instead.
      if (deviceOperatingSystem != null) {
          deviceOperatingSystem = deviceOperatingSystem.toLowerCase();
         if (deviceOperatingSystem.contains(WINDOWS_OS))
         isAndroidDevice = false;
      
      
      // Crawl is skipped for first time
      if (complete) {
         logger.debug("FIRST TIME CRAWL SO SENDING EMPTY ELEMENT LIST WITHOUT CRAWLING");
         return new BackupListResponseElement();
      } else {
         
         // New elements are converted to server paths here so that the table query and the
         // name/path matching below compare paths in the same form.
         List<FileElement> newFileElements = backupListElement.getFilesToAddList().getFileElementList();
         if (!isAndroidDevice) {
            for (FileElement fileElement : newFileElements) {
               fileElement.setFileCompletePath(PathConversionHelper
                  .getServerCompatiblePath(fileElement.getFileCompletePath(), isAndroidDevice));
            }
         }

         // Get Files to Delete
         List<FileElement> deletedFileElements =
            backupListElement.getFilesToDeleteList().getFileElementList();
         // Deleted files are handled independently of the new-file list; an empty deleted list
         // still ends in one batch save call.
         markDeleteFiles(cloudId, cloudName, isAndroidDevice, device, deletedFileElements);
         // mark deleted files as deleted in backup
         logger.debug("Before getting the file list from Query.....");
         // One query serves both response lists: exact name/path matches and same-device rows for
         // md5 deduplication.
         List<BackUpImage> backupList = backupService.getExistingFieldsComparingWithTable(cloudId, cloudName,
            newFileElements, device);
         logger.debug("After getting the backupimage list from query...." + backupList.size());

         // Get files which matches backupimage table but are already in server
         List<BackUpImage> backUpImagesForNotToUpload =
            getExistingBackupImageMatches(backupList, newFileElements, device);

         // Files already present in the backupimage table, which need no upload.
         List<FileElement> filesNotToUpload = getFilesNotToBackUp(cloudId,cloudName,isAndroidDevice, device,
            newFileElements, backUpImagesForNotToUpload);

         BackupListResponseElement backupListResponseElement = new BackupListResponseElement();
         FileListElement fileNotToUploadListElement = new FileListElement();
         fileNotToUploadListElement.setFileElementList(filesNotToUpload);

         // Get Files for Deduplication
         List<BackUpImage> backUpImagesForMd5Dedup = getExistingBackupImageMatchesForDedup(backupList, device);
         // Pairs are built from every same-device, non-folder row of the query result.
         List<KeyValueElement> list = getFilesToBackUp(cloudId, cloudName, isAndroidDevice, device,
            newFileElements, backUpImagesForMd5Dedup);

         // set md5 checksum and object id of the existing files for deduplication
         fileNotToUploadListElement.setMd5AndDedupedIdList(list);
         backupListResponseElement.setFilesNotToAddList(fileNotToUploadListElement);
         logger.debug("END of validate backup files.......");
         return backupListResponseElement;
      }

   }else {
      // Reached only when the device's OS type is null.
      throw new ParacloudBackupException("Exception as dao record is null",
                                         500);
   }
}

   

   /**
    * Looks up stored rows for the reported deleted files, keeps those matching by name, path and
    * device UUID, and writes a copy of each with DELETED status. A save fires once the buffer
    * passes 1000 entries, so 2500 matches give saves of 1001, 1001 and 498.
    */
   private void markDeleteFiles(int cloudId, String cloudName, boolean isAndroidDevice, Device device,
         List<FileElement> deletedFileElements) {
      List<BackUpImage> backUpImages =new ArrayList<BackUpImage>();
      logger.debug(" before marking deleted files old............");
      // Paths are converted before the query so they match the server-form device paths stored in
      // the table.
      for (FileElement fileElement : deletedFileElements) {
         if (!isAndroidDevice) {
           fileElement.setFileCompletePath(PathConversionHelper
               .getServerCompatiblePath(fileElement.getFileCompletePath(), isAndroidDevice));
        }
      }
      List<BackUpImage> deletedBackUpImages = getExistingBackupImageMatches(backupService.getExistingFieldsComparingWithTable(cloudId,cloudName,
         deletedFileElements, device), deletedFileElements, device);
      // Only the log line is guarded; the loop below simply does nothing on an empty list.
      if(!CollectionUtils.isEmpty(deletedBackUpImages))
      logger.debug("DELETED files list ..........."+deletedBackUpImages.size());
      for (BackUpImage backUpImage : deletedBackUpImages) {
         BackUpImage backUpImage2 = new BackUpImage();
         // Copies the stored row into a fresh BackUpImage with the stored file-system path and
         // DELETED revision status; the user name is then taken from the stored row rather than
         // from the device.
         ObjectConversionHelper.convertToBackUpImage(backUpImage, device.getDeviceUUID(), backUpImage2,
               device, false, backUpImage.getfSPath(),
            CPHelperConstant.REVISION_STATUS.DELETED.toString(), false);
         backUpImage2.setUserName(backUpImage.getUserName());
         backUpImages.add(backUpImage2);
         if(backUpImages.size() > 1000) {
         backupService.saveBatchEntry(cloudId, cloudName, backUpImages, device.getDestCollection());
         backUpImages.clear(); 
         }
      }
      // Flushes the remainder, even when nothing was buffered.
      backupService.saveBatchEntry(cloudId, cloudName, backUpImages, device.getDestCollection());
      logger.debug("after marking  deleted files...........");
   }

   /**
    * Returns the matched rows converted back to file elements, but only when both the new-file
    * list and the matched rows are non-empty; otherwise it returns an empty list. The new elements
    * only gate the result and never appear in it.
    */
   private List<FileElement> getFilesNotToBackUp(int cloudId, String cloudName, boolean isAndroidDevice, Device device,
                                                 List<FileElement> newFileElements,
                                                 List<BackUpImage> tempBackUpImage) {
      logger.debug("Inside get files not to upload........");
      List<FileElement> filesNotToUpload = new ArrayList<FileElement>();
      List<FileElement> filePathList = new ArrayList<FileElement>();
      for (FileElement fileElement : newFileElements) {
         if (!isAndroidDevice) {
            fileElement.setFileCompletePath(PathConversionHelper
                  .getServerCompatiblePath(fileElement.getFileCompletePath(), isAndroidDevice));
         }
         filePathList.add(fileElement);
      }
      if (!filePathList.isEmpty() && tempBackUpImage != null && !tempBackUpImage.isEmpty()) {
         filesNotToUpload.addAll(ObjectConversionHelper
            .convertBackUpImageListToFileElementList(tempBackUpImage, isAndroidDevice,false));
      }
      logger.debug("End of get files not to upload........");
      return filesNotToUpload;
   }

   /**
    * Builds md5/id pairs for deduplication from backupList and skips folder rows. The client
    * checksums are collected only to test that at least one non-folder new element exists; the
    * pairs are not filtered against them, so if every new element is a folder the result is empty.
    */
   private List<KeyValueElement> getFilesToBackUp(int cloudId, String cloudName, boolean isAndroidDevice,
                                           Device device,
                                           List<FileElement> newFileElements, List<BackUpImage> backupList) {
      List<String> md5checksums = new ArrayList<String>();
      for (FileElement fileElement : newFileElements) {
         // Folders are skipped before path conversion and checksum collection.
         if(fileElement.isFolder()) continue;
         if (!isAndroidDevice) {
            fileElement.setFileCompletePath(PathConversionHelper.getServerCompatiblePath(
               fileElement.getFileCompletePath(), isAndroidDevice));
         }
         md5checksums.add(fileElement.getMd5checksum());

      }
      logger.debug("Md5 list size......" + backupList.size());
      List<KeyValueElement> md5AndBackupIds = new ArrayList<KeyValueElement>();
      if (!CollectionUtils.isEmpty(md5checksums)) {
         for (BackUpImage backUpImage : backupList) {
            if(backUpImage.isFolder()) continue;
            KeyValueElement element = new KeyValueElement();
            element.setKey(backUpImage.getMd5Checksum());
            // The record id is sent in its string form, so getId() must be non-null for every
            // non-folder row.
            element.setValue(backUpImage.getId().toString());
            md5AndBackupIds.add(element);
         }
      }
      return md5AndBackupIds;
   }

   @Override
   public BackupListElement getChildrenByFolder(int cloudId, String cloudName, String path, ObjectId deviceId) {
      // Resolves the device from its ObjectId first, because the backup service lists folder
      // children per device.
      Device device = deviceManagementService.getDeviceByObjectId(cloudId, cloudName, deviceId);
      return backupService.getChildrenByFolder(cloudId, cloudName, path, device);
   }

   /**
    * Counts non-folder new files per extension and sums their sizes in KB, then saves one
    * statistics record per extension for the device's user. On a first crawl the user's earlier
    * statistics are deleted first; an empty new-file list skips everything, including that
    * deletion.
    */
   @Override
   public void saveStatisticsForBackup(int cloudId, String cloudName, BackupValidationElement backupListElement,
                                Device device, boolean firstCrawl) {
      
      
      if (device == null) {
         throw new ParacloudBackupException(DEVICE_NOT_FOUND,
                                            500);
      }
      
      List<FileElement> newFileElements =
            backupListElement.getFilesToAddList().getFileElementList();
      // Do not collect info for folder
      
      BackUpImageStatistics imageStatistics = new BackUpImageStatistics();
      // Each map holds a single extension; getExtInfo finds the map for an extension or appends a
      // new one.
      List<Map<String, StatisticsInfo>> list = new ArrayList<Map<String, StatisticsInfo>>();
      if (!CollectionUtils.isEmpty(newFileElements)) {
         String userName = device.getUserName();
         if (firstCrawl) {
            backupService.deleteStatisticsForUser(cloudId, cloudName,userName);
         }
         for (FileElement element : newFileElements) {
          
            if(element.isFolder()) continue;
            // Files without an extension all fall into one shared group.
            String extension = FilenameUtils.getExtension(element.getFileName());
            Map<String, StatisticsInfo> statInfoForExt = getExtInfo(list, extension);
            StatisticsInfo info = statInfoForExt.get(extension);
            info.setNoOfFiles(info.getNoOfFiles() + 1);
            info.setExtensionName(extension);
            // The size is a decimal byte string rounded up to whole KB per file: "2049" gives
            // 2049/1024 ≈ 2.0009, so 3 KB. A size of 0 adds nothing, and a value that does not
            // parse makes Double.parseDouble throw.
            if (!StringUtils.isEmpty(element.getSize())) {
               Double size = Double.parseDouble(element.getSize());
               long filesizeInKB = (long) Math.ceil(size / 1024);
               // This per-file value is overwritten by the per-extension total before any save.
               imageStatistics.setSize(filesizeInKB);
               info.setSize(info.getSize() + filesizeInKB);
            }
         }
         // The same BackUpImageStatistics instance is refilled and passed to the service once for
         // each extension.
         for (Map<String, StatisticsInfo> map : list) {
            for (Map.Entry<String, StatisticsInfo> entry : map.entrySet()) {
               StatisticsInfo info = entry.getValue();
               imageStatistics.setFileExtension(info.getExtensionName());
               imageStatistics.setNoOfFiles(String.valueOf(info.getNoOfFiles()));
               imageStatistics.setSize(info.getSize());
               imageStatistics.setUserName(userName);
               imageStatistics.setDeviceName(device.getDeviceName());
               backupService.saveBackupStatistics(cloudId, cloudName, imageStatistics);
            }
         }
         
      }
   }
   
   
   /**
    * Scans linearly for the map already holding the extension; if there is none, it appends a new
    * map with a zeroed StatisticsInfo. Either way the caller gets a map whose entry for the
    * extension is present. With Spring's StringUtils.isEmpty on an object, the test amounts to a
    * non-null check.
    */
   private Map<String, StatisticsInfo> getExtInfo(
                                                   List<Map<String, StatisticsInfo>> list,
                                                   String extension) {
      Map<String, StatisticsInfo> statInfoForExt = null;
      for (Map<String, StatisticsInfo> statInfo : list) {
         if (!StringUtils.isEmpty(statInfo.get(extension))) {
            statInfoForExt = statInfo;
            break;
         }
      }
      if (statInfoForExt == null) {
         statInfoForExt = new HashMap<String, StatisticsInfo>();
         statInfoForExt.put(extension, new StatisticsInfo());
         list.add(statInfoForExt);
      }
      return statInfoForExt;
   }
   
   /**
    * Mutable per-extension accumulator for file count, summed size in KB and extension name,
    * filled in saveStatisticsForBackup.
    */
   public class StatisticsInfo {
      private int noOfFiles;
      private long size;
      private String extensionName;

      public String getExtensionName() {
         return extensionName;
      }

      public void setExtensionName(String extensionName) {
         this.extensionName = extensionName;
      }

      public int getNoOfFiles() {
         return noOfFiles;
      }

      public void setNoOfFiles(int noOfFiles) {
         this.noOfFiles = noOfFiles;
      }

      public long getSize() {
         return size;
      }

      public void setSize(long size) {
         this.size = size;
      }
   }
   
   
   
   // Validation of backup files for deduplication
   
   @Override
   public BackupListResponseElement validateBackUpFilesNew(int cloudId, String cloudName,
                                                        String deviceRegid,
                                                        BackupValidationElement backupListElement,
                                                        boolean complete, Device device) {
      // Makes the same device and OS checks as validateBackUpFiles. It differs in three ways: new
      // paths go to the query unconverted, deletions are written straight from the client's
      // elements, and the no-upload list is always empty, so the response carries only md5/id
      // pairs.
      logger.debug("START of validate backup files NEWWWW.......");
      boolean isAndroidDevice = true;
      if (device == null) {
         throw new ParacloudBackupException(DEVICE_NOT_FOUND, 500);
      }
      String deviceOperatingSystem = device.getOsType();
      if (deviceOperatingSystem != null) {
         deviceOperatingSystem = deviceOperatingSystem.toLowerCase();
         if (deviceOperatingSystem.contains(WINDOWS_OS))
         isAndroidDevice = false;
         
         
         if (complete) {
            logger.debug("FIRST TIME CRAWL SO SENDING EMPTY ELEMENT LIST WITHOUT CRAWLING");
            return new BackupListResponseElement();
         } else {
            // These paths reach the query as sent; on Windows devices they are converted later,
            // inside getFilesToBackUp.
            List<FileElement>  newFileElements = backupListElement.getFilesToAddList().getFileElementList();
            // Get Files to Delete
            List<FileElement> deletedFileElements =
               backupListElement.getFilesToDeleteList().getFileElementList();
            // Deletions are recorded before the crawl flag is checked, so they are saved even when
            // that flag is off and an empty response is returned.
            markDeleteFilesNew(cloudId, cloudName, isAndroidDevice, device, deletedFileElements);
            // mark deleted files as deleted in backup
            
            if(!registry.get(cloudId).getPropertyFileValueIsCrawlEnabled()) {
               logger.debug(" DEdup check is disabled. so sending empty element");
               return new BackupListResponseElement();
            }
            
            logger.debug("Before getting the file list from Query.....");
            // This query runs only when the cloud's crawl flag is on.
            List<BackUpImage> backupList = backupService.getExistingFieldsComparingWithTable(cloudId, cloudName,
               newFileElements, device);
            
            BackupListResponseElement backupListResponseElement = new BackupListResponseElement();
            FileListElement fileNotToUploadListElement = new FileListElement();

            // kept empty; no files are excluded from upload here
            fileNotToUploadListElement.setFileElementList(new ArrayList<FileElement>());
            
            // Get Files for Deduplication
            List<BackUpImage> backUpImagesForMd5Dedup = getExistingBackupImageMatchesForDedup(backupList, device);
            List<KeyValueElement> list = getFilesToBackUp(cloudId, cloudName, isAndroidDevice, device,
                  newFileElements, backUpImagesForMd5Dedup);
      
            // set md5 checksum and object id of the existing files for deduplication
            fileNotToUploadListElement.setMd5AndDedupedIdList(list);
            backupListResponseElement.setFilesNotToAddList(fileNotToUploadListElement);
            logger.debug("END of validate backup files.......");
            return backupListResponseElement;
         }
      }else {
         // Reached when the device has no OS type.
         throw new ParacloudBackupException("Exception as dao record is null",
                                            500);
      }
      
      
      
   }
   
   
   
      /**
       * Writes a DELETED revision for every reported element without checking that a stored row
       * exists; each record is built from the element's name, path, folder flag and size. Batching
       * matches markDeleteFiles: a save once the buffer exceeds 1000 entries, then one save for
       * the remainder.
       */
      private void markDeleteFilesNew(int cloudId, String cloudName, boolean isAndroidDevice, Device device,
            List<FileElement> deletedFileElements) {
         List<BackUpImage> backUpImages =new ArrayList<BackUpImage>();
         
         if(!CollectionUtils.isEmpty(deletedFileElements))
         logger.debug(" before marking deleted files new ............" + deletedFileElements.size());
          else {
         logger.debug(" before marking deleted files new ............");
          }
      
         // The common ForkJoinPool reads this property only when the pool is first created, so it
         // takes effect only if that pool has not yet been used in the JVM, and it applies
         // process-wide.
         System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism","5");
         logger.debug("....adding parallelism 5 threads...");
         // Each element is converted on its own, so the parallel pass needs no ordering, and it
         // finishes before the sequential loop starts.
         deletedFileElements.parallelStream().forEach(fileElement1 -> {
            if (!isAndroidDevice) {
              fileElement1.setFileCompletePath(PathConversionHelper
                  .getServerCompatiblePath(fileElement1.getFileCompletePath(), isAndroidDevice));
           }
         });
         
         
         for (FileElement fileElement : deletedFileElements) {
            BackUpImage oldBackupImage = new BackUpImage();
            oldBackupImage.setFileName(fileElement.getFileName());
            oldBackupImage.setDevicePath(fileElement.getFileCompletePath());
            oldBackupImage.setFolder(fileElement.isFolder());
            // Folders get no size. A file's byte count is rounded up to KB: "1536" gives 1.5,
            // which is stored as 2. A non-numeric value makes Long.parseLong throw.
            if(!oldBackupImage.isFolder()){     
            String sizeValue = fileElement.getSize();
            if(sizeValue != null && !sizeValue.isEmpty()) {            
               long fileSizeinBytes = Long.parseLong(sizeValue);
               long filesizeInKB = (long) Math.ceil(fileSizeinBytes / 1024.0);
               oldBackupImage.setSize(filesizeInKB);               
            }
            }
            
            BackUpImage backUpImage2 = new BackUpImage();
            // The file-system path argument comes from the new object, which has only name, path,
            // folder flag and size set at this point.
            ObjectConversionHelper.convertToBackUpImage(oldBackupImage, device.getDeviceUUID(), backUpImage2,
                  device, false, oldBackupImage.getfSPath(),
               CPHelperConstant.REVISION_STATUS.DELETED.toString(), false);
            // The user name comes from the device, since no stored row was read.
            backUpImage2.setUserName(device.getUserName());            
            backUpImages.add(backUpImage2);
            
            
            // Passes the cloud's brevity-logging flag along with the storage places of both
            // records.
            BaseController.printLogs(oldBackupImage.getStoragePlace() + "after marking  deleted files new..check ........." + backUpImage2.getStoragePlace(), registry.get(cloudId).isBrevityLogging());
            if(backUpImages.size() > 1000) {
            backupService.saveBatchEntry(cloudId, cloudName, backUpImages, device.getDestCollection());
            backUpImages.clear(); 
            }
         }
         backupService.saveBatchEntry(cloudId, cloudName, backUpImages, device.getDestCollection());
         logger.debug("after marking  deleted files new...........");
      }
      
      
      // Backup images matching a file element by name, path and device
      private List<BackUpImage> getExistingBackupImageMatches(List<BackUpImage> list, List<FileElement> fileElementList,
            Device device) {
      // Each non-null row is added at most once and in input order. The inner loop stops at the
      // first element with a non-empty path whose file name and path equal the row's, provided the
      // row's device UUID is the given device's.
      List<BackUpImage> backUpImages = new ArrayList<BackUpImage>();
      
      for (BackUpImage backUpImage : list) {
         if (backUpImage != null) {
            for (FileElement fileElement : fileElementList) {
               if (!StringUtils.isEmpty(fileElement.getFileCompletePath())) {
                  if (backUpImage.getFileName().equals(fileElement.getFileName())
                        && backUpImage.getDevicePath().equals(fileElement.getFileCompletePath())
                        && backUpImage.getDeviceUUID().equals(device.getDeviceUUID())) {
                     backUpImages.add(backUpImage);
                     break;
                  }
               }
            }
         }
      }
      return backUpImages;
  }
      
      // Backup images of the given device, used for deduplication
      private List<BackUpImage> getExistingBackupImageMatchesForDedup(List<BackUpImage> list, Device device) {
        // Keeps non-null rows whose device UUID equals the given device's; a null row UUID
        // excludes that row, and a null device yields an empty list.
        List<BackUpImage> backUpImages = new ArrayList<BackUpImage>();
        for (BackUpImage backUpImage : list) {
          if (backUpImage != null && backUpImage.getDeviceUUID() != null && device != null) {
             logger.debug("Before File matches with md5........" + backUpImage.getFileName() + "Listt   Size"+ list.size());
            if (backUpImage.getDeviceUUID().equals(device.getDeviceUUID())) {
               logger.debug("File matches with md5........" + backUpImage.getFileName());
             backUpImages.add(backUpImage);
           }
         }
       }
        logger.debug("After getting the Dedup file list.....");
       return backUpImages;
      }
}
