package com.zallavia.bluvault.sync.service.impl;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.dto.ShareAndSearchDLTO;
import com.zallavia.bluvault.udc.helper.SearchIndexHelper;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileRevisionElement;
import com.zallavia.pcbd.dao.ConsolidatedImageDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.DeletedSearchIndex;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.rf.service.SearchService;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResourceSyncServiceImpl implements ResourceSyncService {
  private static Logger logger =
      LogManager.getLogger(ResourceSyncServiceImpl.class);

  @Resource
  private ConsolidatedImageDao consolidatedImageDao;

  @Resource
  private UserDao userDao;


  @Resource
  private FileRevisionDao fileRevisionDao;

  
  @Autowired
  private SearchService searchService;
  
  @Resource
  private SearchIndexDao searchIndexDao;
  
  @Resource
  private SyncBackUpImageDAO syncBackUpImageDAO;

  @Override
  public List<SearchIndex> restoreResoruces(int cloudId, String cloudName,
      Cloud cloud, FileRevisionElement fileRevisionElement, String userName) {
     ConsolidatedImage imageFile =
        consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(cloudId,
            userName, cloudName, fileRevisionElement.getFileCompletePath(),
            fileRevisionElement.getFileName());
    List<SearchIndex> searchIndexs = new ArrayList<>();
    // Returns null, not an empty list, when no consolidated record exists or the element is a
    // folder. On success the returned list is empty, because nothing is added to it here.
    if (imageFile == null || fileRevisionElement.isFolder())
      return null;
      // Check if file exists or not, if exists move existing one into revision
      // and put restored one in consolidated image
    
    // if exists handle versioning
      handleVersioning(cloud, cloudName, imageFile);
      imageFile.setPresent(true);
      imageFile.setCrawlStartTimestamp(System.currentTimeMillis());
      imageFile.setModifiedTime(Long.toString(System.currentTimeMillis()));
      imageFile.setRegID("0000000000");
      imageFile.setMD5(fileRevisionElement.getMd5checksum());
      imageFile.setSize(Double.valueOf(fileRevisionElement.getSize()));
      consolidatedImageDao.saveToConsolidatedImageDB(cloudId, cloudName,
          imageFile);
      FileRevision fileRevision = new FileRevision();
      convertConsolidatedImageToFileRevision(imageFile, fileRevision);
      // Setting status as restored
      fileRevision.setStatus(CPHelperConstant.REVISION_STATUS.RESTORED.toString());
      fileRevision.setfSPath(fileRevisionElement.getfSPath());
      fileRevision.setUserName(userName);
      // Depends on the consolidated record's folder flag, not the element's, which was checked
      // above.
      if( !fileRevision.isFolder())
        fileRevision.setStoragePlace("ES");
      fileRevisionDao.saveRevision(cloudId, cloudName, fileRevision);
      if (!imageFile.isFolder()) {
        FileRevision revision = new FileRevision();
        // new ObjectId throws IllegalArgumentException if the element's revision id is not a valid
        // hex object id.
        revision.setId(new ObjectId(fileRevisionElement.getFileRevisionId()));
        revision.setUserName(fileRevision.getUserName());
        saveCopiedFileInfoInMainSyncDB(cloud, imageFile,
            imageFile.getDevicePath(), revision, userName);
      }
      // Now check if parent folder exists or not
      String tempPath = fileRevisionElement.getFileCompletePath();
      // Walks up one level per pass by cutting the last segment off the path. For "/a/b/c" the
      // passes check "/a/b"+"c", then "/a"+"b", then ""+"a", and the loop stops on the empty path.
      // A path without a leading slash, such as "a/b", stops when only "a" is left, so the top
      // segment is never checked.
      while (!tempPath.isEmpty() && tempPath != "") {
        String params[] = tempPath.split("/");
        if (params.length <= 1)
          break;
        String fName = params[params.length - 1];
        // Drops "/" plus the last segment, e.g. "/docs/x" with fName "x" gives "/docs".
        String fPath =
            tempPath.substring(0, tempPath.length() - (fName.length() + 1));
        logger.debug("restoritng folders folderPath: " + fPath + " folderName: "
            + fName);
        // check if folder is preset in consilod image table
        ConsolidatedImage iFile =
            consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(
                cloudId, userName, cloudName, fPath, fName);
        // Means dev path one exists
        if (iFile != null && iFile.isPresent() && !iFile.isFolder()) {
          throw new BaseException(
              "Error: While restoring the parents, file already exists with same folder name.");
        } else if (iFile != null && iFile.isPresent()) {
         break;
        } else if (iFile != null && iFile.isFolder()) {
          logger.debug(
              "doesnt exists, so creating directories and updaing consolidated image table");
          iFile.setPresent(true);
          iFile.setModifiedTime(Long.toString(System.currentTimeMillis()));
          iFile.setCrawlStartTimestamp(System.currentTimeMillis());
          iFile.setRegID("0000000000");
          consolidatedImageDao.saveToConsolidatedImageDB(cloudId, cloudName,
              iFile);
          // FileRevision -- need to create
          FileRevision fileRevision2 = new FileRevision();
          convertConsolidatedImageToFileRevision(iFile, fileRevision2);
          // Revived parent folders are recorded as ADDED with no fs path, unlike the restored
          // file, which is RESTORED.
          fileRevision2.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
          fileRevision2.setfSPath(null);
          fileRevision2.setUserName(userName);
          fileRevisionDao.saveRevision(cloudId, cloudName, fileRevision2);
        
          
         
          searchService.updateDeleteFileIndex(cloudId, cloudName,fileRevision2.getConsolidatedImage().getId().toString(),"ACTIVE");
        }
        tempPath = fPath;
      }
      searchService.updateDeleteFileIndex(cloudId, cloudName,fileRevision.getConsolidatedImage().getId().toString(),"ACTIVE");
      
      return searchIndexs;
  }
  
  /**
   * Stamps the given path's own last segment and each ancestor folder with the time. It stops at
   * the first level that is missing, not a folder, or not present.
   */
  private void updateModifiedTimeStamp(int cloudId, String userName,
      String cloudName, String tempPath, long time) {
    String path = tempPath;
    while (!path.isEmpty() && path != "") {
      String params[] = path.split("/");
      if (params.length <= 1)
        break;
      String fName = params[params.length - 1];
      String fPath = path.substring(0, path.length() - (fName.length() + 1));
      ConsolidatedImage iFile =
          consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(cloudId,
              userName, cloudName, fPath, fName);
      if (iFile != null && iFile.isFolder() && iFile.isPresent()) {
        iFile.setModifiedTime(Long.toString(time));
        consolidatedImageDao.saveToConsolidatedImageDB(cloudId, cloudName,
            iFile);
      } else
        break;
      path = fPath;
    }
  }

  @Override
  public boolean getBackUpFilesByDevice(int cloudId, String cloudName,
      DeviceElement deviceElement) {
    // Always false.
    return false;
  }

  /**
   * Single file: stored size / 1024 must not exceed sizeAllowed. Folder: the record count must not
   * exceed filesAllowed, and the summed size / 1024 must not exceed sizeAllowed. A limit of zero
   * or less falls back to 512 for size and 500 for count. For example, a stored total of 600000
   * gives 585.9 and is refused under the 512 default.
   */
  @Override
  public boolean getvalidateFilesRequests(int cloudId, String userName,
      String cloudName, int sizeAllowed, int filesAllowed, String path,
      boolean isFolder) {
    boolean allowed = true;
    if (!isFolder) {
      // "/docs/a.txt" gives fileName "a.txt" and devicePath "/docs". A path of "/" splits to an
      // empty array and leaves both as "".
      String[] params = path.split("/");
      String fileName = "";
      String devicePath = "";
      if(params.length>0) {
        fileName = params[params.length - 1];
        devicePath = path.replace("/" + fileName, "");
      }
      ConsolidatedImage consolidatedImage =
          consolidatedImageDao.getExistingDBRecordByDevicePath(cloudId,
              userName, cloudName, devicePath, fileName);
      // An unknown file is refused, not allowed.
      if (consolidatedImage == null)
        return false;
      double siz = consolidatedImage.getSize() / 1024.0;
      if (sizeAllowed > 0) {
        if (siz > sizeAllowed)
          allowed = false;
      } else {
        if (siz > 512)
          allowed = false;
      }
      return allowed;
    }
    List<ConsolidatedImage> consolidatedImageList =
        consolidatedImageDao.getAllExistingRecordsBeforeCurrentTimeStamp(
            cloudId, userName, cloudName, System.currentTimeMillis(), path);
    // The count and size checks are independent; failing either refuses the request.
    if (filesAllowed > 0) {
      if (consolidatedImageList.size() > filesAllowed)
        allowed = false;
    } else {
      if (consolidatedImageList.size() > 500)
        allowed = false;
    }
    double size = 0;
    for (ConsolidatedImage consolidatedImage : consolidatedImageList) {
      size = consolidatedImage.getSize() + size;
    }
    size = size / 1024;
    if (sizeAllowed > 0) {
      if (size > sizeAllowed)
        allowed = false;
    } else {
      if (size > 512)
        allowed = false;
    }
    return allowed;
  }

  /**
   * Moves a file or folder by writing new ADDED records at the destination and DELETED,
   * not-present copies at the source, so history is kept on both sides. It returns null if the
   * file is absent, unnamed or pathless, if the source is not found, or if a present record
   * already occupies the destination.
   */
  @Override
  public ShareAndSearchDLTO moveResourceFile(int cloudId, String cloudName,
      Cloud cloud, FileElement file, String destinationPath, String userName,
      boolean isPathInsideMC, User sourceUser, User destinationUser,
      MiniCloud sourceMC, MiniCloud destinationMC, boolean isSearchEnabled) {

    double sizeIncremental = 0;
    List<SearchIndex> searchIndexs = new ArrayList<SearchIndex>();
    List<String> sharedFileNameList;
    List<String> sharedDevicePathList;
    
    // set destination user as sync user in case of duplicate handling
    User syncUser = destinationUser;
    if (null != file && file.isExists() && !file.getFileName().isEmpty()
        && !file.getFileCompletePath().isEmpty()) {
      sharedFileNameList = new ArrayList<String>();
      sharedDevicePathList = new ArrayList<String>();
      long currentTimeStamp = System.currentTimeMillis();
      String userNameVal = userName;
      userDao.getUserByName(cloudId, userName);
      MiniCloud miniCloud = null;
      // Inside a mini cloud, source lookups use an empty user name.
      if (isPathInsideMC) {
        userNameVal = "";
      }

      BackUpImage sourceBackUpImage = null;
      if (file.isFolder()) {
        sourceBackUpImage =
            syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(
                cloud.getCloudId(), userNameVal, cloud.getCloudName(),
                file.getFileCompletePath(), file.getFileName(), sourceUser,
                sourceMC);
      } else {
        sourceBackUpImage =
            syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(
                cloud.getCloudId(), userNameVal, file.getFileCompletePath(),
                file.getFileName(), sourceUser, sourceMC);
      }

      BackUpImage destinationBackUpImage;
      // check for existing file in destination
      if (null != destinationMC) {
        destinationBackUpImage = syncBackUpImageDAO
            .getBackUpImageDBRecordByDevicePath(cloud.getCloudId(),
                isPathInsideMC ? "" : userNameVal, cloud.getCloudName(),
                destinationPath, file.getFileName(), destinationUser,
                destinationMC);
      } else {
        destinationBackUpImage = syncBackUpImageDAO
            .getBackUpImageDBRecordByDevicePath(cloud.getCloudId(), userName,
                cloud.getCloudName(), destinationPath, file.getFileName(),
                destinationUser, destinationMC);
      }
      // Versioning below therefore only runs when a destination record exists but is not present.
      if (null != sourceBackUpImage
          && (null == destinationBackUpImage || !destinationBackUpImage.isPresent())) {
        if (!sourceBackUpImage.isFolder()) {
          // single file move
          BackUpImage backUpImageMoved = new BackUpImage();
          // Every property except id is copied, so the moved record does not carry the source
          // record's id.
          BeanUtils.copyProperties(sourceBackUpImage, backUpImageMoved,
              new String[] { "id" });
          backUpImageMoved.setDevicePath(destinationPath);
          backUpImageMoved.setUserName(userName);
          backUpImageMoved.setLastServerModifiedTime(currentTimeStamp);
          backUpImageMoved.setCrawlStartTimestamp(currentTimeStamp);
          backUpImageMoved.setDeviceUUID("Portal");
          backUpImageMoved
              .setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
          // shifting existing backup image to revision
          if (null != destinationBackUpImage) {
            handleVersioning(cloud, backUpImageMoved, userName, userNameVal,
                destinationUser, destinationMC);
          }
          syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
              cloud.getCloudName(), backUpImageMoved, destinationUser,
              destinationMC);
          // increase ref count in chunk file
          increaseRefCountInChunkDetail(cloudId, sourceBackUpImage.getChunkFiles(),
              sourceBackUpImage.getUserName());
            if(isSearchEnabled){
              searchIndexs.addAll(SearchIndexHelper
                      .addorUpdateIndex(cloudId, cloudName, backUpImageMoved));
            }
          // created copy in destination now deleting non present record in
          // source
          // get the existing backup image from device path and
          // add a new record as deleted and present flag to false
          BackUpImage sourceBackUpImageLatestVersion =
              syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePath(
                  cloud.getCloudId(), userNameVal, cloud.getCloudName(),
                  file.getFileCompletePath(), file.getFileName(), sourceUser,sourceMC);

          BackUpImage sourceImageDelete = new BackUpImage();
          BeanUtils.copyProperties(sourceBackUpImageLatestVersion,
              sourceImageDelete, new String[] { "id" });
          (sourceImageDelete).setLastServerModifiedTime(currentTimeStamp);
          (sourceImageDelete).setCrawlStartTimestamp(currentTimeStamp);
          sourceImageDelete
              .setStatus(CPHelperConstant.REVISION_STATUS.DELETED.toString());
          sourceImageDelete.setDeviceUUID("Portal");
          sourceImageDelete.setPresent(false);
          syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
              cloud.getCloudName(), sourceImageDelete, sourceUser, sourceMC);
          if (!sourceBackUpImage.isFolder() && isSearchEnabled) {
            DeletedSearchIndex deletedSearchIndex = new DeletedSearchIndex();
            // The delete index is keyed by the original source record's id.
            deletedSearchIndex.setId(sourceBackUpImage.getId());
            deletedSearchIndex.setSync(true);
            deletedSearchIndex.setCloudId(cloudId);
            deletedSearchIndex.setCloudName(cloudName);
            deletedSearchIndex.setUserName(userNameVal);
            deletedSearchIndex.setDevicePath(sourceBackUpImage.getDevicePath());
            searchIndexDao.addDeleteIndex(deletedSearchIndex);
            searchService.updateDeleteFileIndex(cloudId, cloudName,sourceBackUpImage.getId().toString(),"DELETED");
          }
          sizeIncremental += sourceBackUpImage.getSize();
          logger.debug("inside single file>>>>>>>>>>>>>>>");
          // deleting shared files by sync shared users
          deleteSyncSharedFiles(sharedFileNameList, sharedDevicePathList,
              sourceBackUpImage);

          // update the time stamps of the destination's parent folders
          if (isPathInsideMC)
            updateModifiedTimeStamp(cloudId, null, cloudName, destinationPath,
                currentTimeStamp, null, destinationMC);
          else
            updateModifiedTimeStamp(cloudId, userName, cloudName,
                destinationPath, currentTimeStamp, destinationUser,
                destinationMC);

          // This early return skips the cloud-name loop at the end of the method.
          return new ShareAndSearchDLTO(searchIndexs, sharedFileNameList,
              sharedDevicePathList);
        } else {
          // folder move including children
          String originalSourcePath = file.getFileCompletePath();

          // Children live under path + "/" + name; for path "/docs" and name "proj" this gives
          // "/docs/proj".
          String newSourcePath =
              file.getFileCompletePath() + "/" + file.getFileName();
          logger.debug(originalSourcePath + "will move children now...."
              + newSourcePath);
          List<BackUpImage> folderList = new ArrayList<>();
          // The moved folder itself is first in the list, so its own files go through the same
          // loop as its subfolders'.
          folderList.add(sourceBackUpImage);
          getChildFoldersForBaseFolder(cloudId, cloudName, userNameVal,
              newSourcePath, folderList, sourceUser, sourceMC, true);
          
          for (BackUpImage subFolder : folderList) {
            String folderDevicePath =
                subFolder.getDevicePath() + "/" + subFolder.getFileName();    
            List<BackUpImage> fileListFromDatabase = syncBackUpImageDAO.getLatestExistingRecordsBeforeCurrentTimeStampForPath(
                    cloud.getCloudId(), userNameVal, cloud.getCloudName(),
                    currentTimeStamp, folderDevicePath, sourceUser, sourceMC);
            // copy(inserting db records for this list and copying metadata)
            for(BackUpImage sourceFile: fileListFromDatabase){    
              // Each listed child is replaced by the latest present record for its path and name
              // before copying.
              sourceFile = syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(cloudId,
                      userNameVal, sourceFile.getDevicePath(), sourceFile.getFileName(),
                      sourceUser, sourceMC);
              String newDestinationPath =
                  buildDestinationDevicePath(originalSourcePath,
                      sourceFile.getDevicePath(), destinationPath);
              // A child with no destination path is skipped, and its source record is not marked
              // deleted.
              if (newDestinationPath.isEmpty()) {
                logger.error("Destination path is empty");
                continue;
              }
              logger.debug("new destination path: " + newDestinationPath);
              BackUpImage backUpImageNewRecord =
                  syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(
                      cloud.getCloudId(), userName, cloud.getCloudName(),
                      newDestinationPath, sourceFile.getFileName(),
                      destinationUser, destinationMC);

              BackUpImage childBackUpImageMoved = new BackUpImage();
              BeanUtils.copyProperties(sourceFile, 
                  childBackUpImageMoved, new String[] {"id"});
              // change the devicePath to new one based on destinationPath.
              // set present flag again as true for the newly created copied
              // record
              (childBackUpImageMoved).setDevicePath(newDestinationPath);
              (childBackUpImageMoved)
                  .setPresent(true);
              (childBackUpImageMoved)
                  .setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
              (childBackUpImageMoved)
                  .setCrawlStartTimestamp(currentTimeStamp);
              (childBackUpImageMoved)
                  .setLastServerModifiedTime(currentTimeStamp);
              (childBackUpImageMoved).setUserName(userName);
              (childBackUpImageMoved)
                  .setDeviceUUID("Portal");

              // Here any existing destination record triggers versioning, present or not.
              if (null != backUpImageNewRecord) {
                handleVersioning(cloud, childBackUpImageMoved, userName,
                    userNameVal, destinationUser, destinationMC);
              }
              syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                  cloud.getCloudName(), childBackUpImageMoved, destinationUser,
                  destinationMC);
              // increase ref count in chunk file
              increaseRefCountInChunkDetail(cloudId, sourceFile.getChunkFiles(),
                  sourceFile.getUserName());
                if(isSearchEnabled){
                  searchIndexs.addAll(SearchIndexHelper
                          .addorUpdateIndex(cloudId, cloudName, childBackUpImageMoved));
                }
              BackUpImage sourceChildImageDelete =
                  new BackUpImage();
              BeanUtils.copyProperties(sourceFile, sourceChildImageDelete,
                  new String[] { "id" });
              (sourceChildImageDelete)
                  .setLastServerModifiedTime(currentTimeStamp);
              (sourceChildImageDelete).setCrawlStartTimestamp(currentTimeStamp);
              (sourceChildImageDelete)
                  .setStatus(CPHelperConstant.REVISION_STATUS.DELETED.toString());
              (sourceChildImageDelete)
                  .setDeviceUUID("Portal");
              (sourceChildImageDelete).setPresent(false);
              syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                  cloud.getCloudName(), sourceChildImageDelete, sourceUser,
                  sourceMC);
              // deleting the files from shared users zallavia folder
              deleteSyncSharedFiles(sharedFileNameList, sharedDevicePathList,
                  sourceFile);
              sizeIncremental += childBackUpImageMoved.getSize();
            }          
            // sub folder
            BackUpImage childSubFolderMoved = new BackUpImage();
            BeanUtils.copyProperties(subFolder, 
                childSubFolderMoved, new String[] {"id"});
            String newDestinationPath =
                buildDestinationDevicePath(originalSourcePath,
                    subFolder.getDevicePath(), destinationPath);
            // change the devicePath to new one based on destinationPath. Set
            // present flag to true
            (childSubFolderMoved).setDevicePath(newDestinationPath);
            (childSubFolderMoved).setPresent(true);
            (childSubFolderMoved).setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
            (childSubFolderMoved)
                .setCrawlStartTimestamp(currentTimeStamp);
            (childSubFolderMoved)
                .setLastServerModifiedTime(currentTimeStamp);
            (childSubFolderMoved).setUserName(userName);
            (childSubFolderMoved).setDeviceUUID("Portal");

            syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                cloud.getCloudName(), childSubFolderMoved, destinationUser,
                destinationMC);
            // mark as is delete in subfolder
            BackUpImage sourceSubFolderDelete = new BackUpImage();
            // Unlike the other copies, id is copied too, so this DELETED record carries the source
            // folder's id.
            BeanUtils.copyProperties(subFolder, 
                sourceSubFolderDelete);
            (sourceSubFolderDelete)
                .setLastServerModifiedTime(currentTimeStamp);
            (sourceSubFolderDelete).setCrawlStartTimestamp(currentTimeStamp);
            (sourceSubFolderDelete)
                .setStatus(CPHelperConstant.REVISION_STATUS.DELETED.toString());
            (sourceSubFolderDelete)
                .setDeviceUUID("Portal");
            (sourceSubFolderDelete).setPresent(false);
            syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                cloud.getCloudName(), sourceSubFolderDelete, sourceUser,
                sourceMC);
            // Only folders get delete-index entries in a folder move, flagged as folder deletes.
            // Files moved inside the folder get none.
            if (subFolder.isFolder() && isSearchEnabled) {
              DeletedSearchIndex deletedSearchIndex = new DeletedSearchIndex();
              deletedSearchIndex.setId(subFolder.getId());
              deletedSearchIndex.setSync(true);
              deletedSearchIndex.setFolderDelete(true);
              deletedSearchIndex.setCloudId(cloudId);
              deletedSearchIndex.setCloudName(cloudName);
              deletedSearchIndex.setUserName(userNameVal);
              deletedSearchIndex.setDevicePath(subFolder.getDevicePath());
              searchIndexDao.addDeleteIndex(deletedSearchIndex);
            }
          }
          
          // Inside a mini cloud, the destination timestamp update gets no user.
          if (isPathInsideMC) {
            syncUser = null;
          }
          // modify folder timestamp for destination path
          updateModifiedTimeStamp(cloudId, userName, cloudName, destinationPath,
              currentTimeStamp, syncUser, destinationMC);
        }
      }
      else
        return null;
    } else
      return null;
      // Only the folder branch reaches this point, so only its index entries are stamped with the
      // cloud name.
      for (SearchIndex searchIndex : searchIndexs){
          searchIndex.setCloudName(cloudName);
      }
      return new ShareAndSearchDLTO(searchIndexs, sharedFileNameList,
            sharedDevicePathList);
  }
}
