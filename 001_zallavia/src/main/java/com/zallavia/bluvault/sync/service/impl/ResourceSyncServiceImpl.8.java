package com.zallavia.bluvault.sync.service.impl;

import com.zallavia.bluvault.sync.exception.FileOperationException;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.dto.ShareAndSearchDLTO;
import com.zallavia.bluvault.udc.helper.SearchIndexHelper;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.SharedFileImageElement;
import com.zallavia.pcbd.dao.ConsolidatedImageDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.MiniCloudDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserMiniCloudMappingDao;
import com.zallavia.pcbd.dao.UsersSharedFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserCloudAccessControl;
import com.zallavia.pcbd.domain.UsersSharedFile;

import jakarta.annotation.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ResourceSyncServiceImpl implements ResourceSyncService {

  private static Logger logger = LogManager.getLogger(ResourceSyncServiceImpl.class);

  @Resource
  private ConsolidatedImageDao consolidatedImageDao;

  @Resource
  private UserDao userDao;

  @Resource
  private UserMiniCloudMappingDao userMiniCloudMappingDao;

  @Resource
  private MiniCloudDao miniCloudDao;

  @Resource
  private FileRevisionDao fileRevisionDao;

  @Resource
  private UsersSharedFileDao usersSharedFileDao;

  @Resource
  private SyncBackUpImageDAO syncBackUpImageDAO;
@Autowired
CloudConfigRegistry registry;

  @Override
  public List<SearchIndex> restoreLastResources(int cloudId, String cloudName, Cloud cloud,String path,
      String fileName,String userName,String fileUserName, User user, MiniCloud miniCloud, boolean isFolder) {

    BackUpImage backUpImage = null;
    if(isFolder)
      backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePathForRestore(cloudId, fileUserName,cloudName,path,fileName,user,miniCloud);
    else
      backUpImage = syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(cloudId, fileUserName,path,fileName,user,miniCloud);

    if (backUpImage == null) {
      logger.debug(" INSIDE RESTORE LAST RESOURCE FILE imageFile null ");
      // Null means nothing was found to restore. restoreAllResources skips null results.
      return null;
    }
    logger.debug(fileName + " INSIDE RESTORE  LAST RESOURCE " + path);
    // One timestamp is shared by every entry restored in this call, so they all show the same
    // crawl and modified time.
    long lastModifiedTime = System.currentTimeMillis();

    List<SearchIndex> searchIndexs = new ArrayList<SearchIndex>();

    if (!backUpImage.isFolder()) {
      BackUpImage backUpImageRestored = new BackUpImage();
      // The id is left out of the copy, so the restored entry does not carry the deleted record's
      // id. The source record itself is not changed here.
      BeanUtils.copyProperties(backUpImage, backUpImageRestored, new String[] {"id"});
      backUpImageRestored.setPresent(true);
      backUpImageRestored.setStatus("RESTORED");
      backUpImageRestored.setCrawlStartTimestamp(lastModifiedTime);
      backUpImageRestored.setLastServerModifiedTime(lastModifiedTime);
      backUpImageRestored.setDeviceUUID("Portal");
      syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, backUpImageRestored,user,miniCloud);

    } else  {

      logger.debug(" INSIDE RESTORE LAST RESOURCE FILE 2 ");
      
      List<BackUpImage> folderList = new ArrayList<>();
      // The base folder goes in first, so its own deleted children are restored too. The helper
      // then appends only non-present descendants, because isPresent is false.
      folderList.add(backUpImage);
      String folderPath = backUpImage.getDevicePath()+"/"+backUpImage.getFileName();
      getChildFoldersForBaseFolder(cloudId,cloudName,fileUserName,folderPath,folderList,user,miniCloud,false);
      
      for (BackUpImage subFolder : folderList) {
        String newPath = subFolder.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + subFolder.getFileName();
        List<BackUpImage> backUpImageChildList = syncBackUpImageDAO.getDeletedChildrenByFolder(cloudId,fileUserName,cloudName, newPath,user,miniCloud);
        for(BackUpImage backUpImageChild : backUpImageChildList) {
        	logger.debug("Sync BackUpImage Path : " + backUpImageChild.getDevicePath() + " FileName : " + backUpImageChild.getFileName());
	        BackUpImage backUpImageChildRestored = new BackUpImage();
	        // The child found as deleted is replaced by the latest present record for the same
	        // path and name. The restored copy takes its fields from that record, not from the
	        // deleted one.
	        backUpImageChild = syncBackUpImageDAO.getLatestPresentRecordForFileNameAndDevicePath(cloudId, fileUserName,backUpImageChild.getDevicePath(),
	            backUpImageChild.getFileName(),user,miniCloud);
	        BeanUtils.copyProperties(backUpImageChild, backUpImageChildRestored, new String[] {"id"});
	        backUpImageChildRestored.setPresent(true);
	        backUpImageChildRestored.setStatus("RESTORED");
	        backUpImageChildRestored.setCrawlStartTimestamp(lastModifiedTime);
	        backUpImageChildRestored.setLastServerModifiedTime(lastModifiedTime);
	        backUpImageChildRestored.setDeviceUUID("Portal");
	        syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, backUpImageChildRestored,user,miniCloud);
	
	        // Only children of restored folders are added to the returned index list. A
	        // single-file restore returns an empty list, not null.
	        searchIndexs.addAll(SearchIndexHelper.addorUpdateIndex(cloudId, cloudName, backUpImageChildRestored));
        }
        BackUpImage subFolderRestored = new BackUpImage();
        // Unlike files, folders are copied with their id included.
        BeanUtils.copyProperties(subFolder, subFolderRestored);
        subFolderRestored.setPresent(true);
        subFolderRestored.setStatus("RESTORED");
        subFolderRestored.setCrawlStartTimestamp(lastModifiedTime);
        subFolderRestored.setLastServerModifiedTime(lastModifiedTime);
        subFolderRestored.setDeviceUUID("Portal");
        syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, subFolderRestored,user,miniCloud);

      }

    }

    logger.debug(" INSIDE RESTORE LAST RESOURCE FILE 3 ");
    // walk up the parent folders, restoring each deleted one until a present folder is reached
    String tempPath = path;
    // Walks up one segment per pass. For "a/b/c" it checks "c" under "a/b", then "b" under "a",
    // and stops once a single segment is left, so the top segment is never looked up.
    while (!tempPath.isEmpty() && tempPath != "") {
      String[] params = tempPath.split("/");
      if (params.length <= 1) {
        break;
      }
      String fName = params[params.length - 1];
      // Drops the last segment and the separator before it: "a/b/c" minus 2 characters gives
      // "a/b".
      String fPath = tempPath.substring(0, tempPath.length() - (fName.length() + 1));
      logger.debug("restoritng folders folderPath: " + fPath + " folderName: " + fName);
      BackUpImage backUpImageFile = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, fileUserName,cloudName, fPath, fName,user,miniCloud);

      // A present non-folder in a parent's place aborts the restore with BaseException. Entries
      // already saved earlier in this call stay saved, because the throw comes after them.
      if (backUpImageFile != null && backUpImageFile.isPresent() && !backUpImageFile.isFolder()) {
        throw new BaseException("Error: While restoring the parents, file already exists with same folder name.");
      } else if (backUpImageFile != null && backUpImageFile.isPresent()) {
        break;
      } else if (backUpImageFile != null && backUpImageFile.isFolder()) {
        logger.debug("doesnt exists, so creating directories and updaing consolidated image table");
        BackUpImage backUpImageFileRestored = new BackUpImage();
        BeanUtils.copyProperties(backUpImageFile, backUpImageFileRestored);
        backUpImageFileRestored.setPresent(true);
        backUpImageFileRestored.setStatus("RESTORED");
        backUpImageFileRestored.setCrawlStartTimestamp(lastModifiedTime);
        backUpImageFileRestored.setLastServerModifiedTime(lastModifiedTime);
        backUpImageFileRestored.setDeviceUUID("Portal");
        syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, backUpImageFileRestored,user,miniCloud);
      }
      tempPath = fPath;
    }
    return searchIndexs;
  }

  /**
   * Recursively appends entries below filePath whose present flag equals isPresent. Results are
   * added to syncFolderList, which the caller owns.
   */
  private void getChildFoldersForBaseFolder(int cloudId, String cloudName, String userName, String filePath,
		List<BackUpImage> syncFolderList, User user, MiniCloud miniCloud, boolean isPresent) {
	  
	  List<BackUpImage> backUpImageList = syncBackUpImageDAO.getBackUpImageDBRecordByOnlyDevicePath(cloudId,userName,cloudName,filePath,user,miniCloud, true);
	  if(!CollectionUtils.isEmpty(backUpImageList)) {
		  List<BackUpImage> filesList = null;
		  if(isPresent)
			  filesList = backUpImageList.stream()
				        .filter(BackUpImage::isPresent)
				        .collect(Collectors.toList());
		  else
			  filesList = backUpImageList.stream()
				        .filter(backUpImage -> !backUpImage.isPresent())
				        .collect(Collectors.toList()); 
		  if(!CollectionUtils.isEmpty(filesList)) {
			  syncFolderList.addAll(filesList);
		  }
		  // Recursion runs over every entry returned, not just the filtered ones, so a deleted
		  // folder below a present one is still reached.
		  Stream<BackUpImage> stream = backUpImageList.parallelStream();
		  stream.forEach(syncFile -> { 
			  String devicePath = syncFile.getDevicePath()+"/"+syncFile.getFileName();
			  getChildFoldersForBaseFolder(cloudId,cloudName,userName,devicePath, syncFolderList,
						user, miniCloud, isPresent);
		  });
	  }
  }  
  @Override
  public List<SearchIndex> restoreAllResources(int cloudId, String cloudName, Cloud cloud, List<FileRevision> filesToRestore,String userName) {
    logger.debug(" INSIDE RESTORE LAST RESOURCE FILE 5 " + filesToRestore);
    List<SearchIndex> indexs = new ArrayList<>();
    for (FileRevision element : filesToRestore) {
      logger.debug(" INSIDE RESTORE LAST RESOURCE FILE 6 " + element.getConsolidatedImage().getId());
      // Each revision is restored with an empty file owner name and a null user and mini cloud,
      // using the consolidated image's path and name.
      List<SearchIndex> indexs2 = restoreLastResources(cloudId, cloudName, cloud,
          element.getConsolidatedImage().getDevicePath(), element.getConsolidatedImage().getFileName(),
          userName, "",null,null,element.isFolder());
      if (indexs2 != null) {
        indexs.addAll(indexs2);
      }

    }
    // Returns null rather than an empty list when no revision produced index entries.
    if (indexs.isEmpty()) {
      logger.debug(" INSIDE RESTORE LAST RESOURCE FILE 7 ");
      return null;
    } else {
      return indexs;
    }
  }

  @Override
  public ShareAndSearchDLTO deleteMiniCloudPermanently(int cloudId, String cloudName, MiniCloudElement cloudElement,
      String userName) throws Exception {
    logger.debug(" INSIDE SERVICE deleteMiniCloudPermanently ... ");
    // Files are removed before the mapping and mini cloud records, so the mini cloud lookup here
    // still finds its record.
    MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName, cloudElement.getMiniCloudName());
    ShareAndSearchDLTO indexes = deleteResourceFilesForMC(cloudId, cloudName, cloudElement.getMiniCloudName(),
        "ZallaVia", userName,miniCloud);
    logger.debug(" INSIDE SERVICE deleteMiniCloudMappingForAllUsers ... ");
    deleteMiniCloudMappingForAllUsers(cloudId, cloudName, cloudElement);
    return indexes;
  }

  private void deleteMiniCloudMappingForAllUsers(int cloudId, String cloudName, MiniCloudElement cloudElement) {
	  // Every mini cloud with this name is handled, not only the one looked up by cloud name. Each
	  // one's user access mappings are deleted before the mini cloud itself.
	  List<MiniCloud> list = miniCloudDao.getMiniCloudByName(cloudId, cloudElement.getMiniCloudName());
	  for(MiniCloud miniCloud:list){
		  if(miniCloud==null){
			  continue;
		  } else {
		    List<UserCloudAccessControl> accessControls = userMiniCloudMappingDao.getAccessControlMappingsByMiniCloud(cloudId,
		        cloudName, miniCloud.getId());
		    for (UserCloudAccessControl accessControl : accessControls) {
		      userMiniCloudMappingDao.deleteUserCloudAccessControlMapping(cloudId, cloudName, accessControl);
		    }
		    miniCloudDao.deleteMiniCloud(cloudId, cloudName, miniCloud);
	  	}
	  }        
  }
  
  private void removeAllRevisionsAndPermanentlyDeleteFiles(int cloudId, String userName, String cloudName,String miniCloudName, String folderZallavia, MiniCloud miniCloud) {
    String miniCloudPath = folderZallavia + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + miniCloudName;
    List<BackUpImage> miniCloudBackUpImages = syncBackUpImageDAO.getBackUpImageDBRecordsByDevicePathAndFileName(cloudId, userName,cloudName, folderZallavia, miniCloudName,null,miniCloud);

    // If the mini cloud folder has no entry, nothing is deleted, including entries under its path.
    if (miniCloudBackUpImages == null || miniCloudBackUpImages.isEmpty()) {
      return;
    }
    // Children are fetched before any record is deleted. File system paths are collected first so
    // the disk files can still be found after the records are gone.
    List<BackUpImage> backUpImagesListMCPath = syncBackUpImageDAO.getBackUpImageDBRecordByOnlyDevicePath(cloudId, userName,cloudName,miniCloudPath,null,miniCloud, true);
    List<String> pathsToDelete = new ArrayList<>();
    for (BackUpImage miniCloudBackUpImage : miniCloudBackUpImages) {
      
      pathsToDelete.add(miniCloudBackUpImage.getfSPath());
      
      syncBackUpImageDAO.deleteBackUpImage(cloudId, miniCloudBackUpImage,null,miniCloud);
    }
    for(BackUpImage backUpImage : backUpImagesListMCPath){
      
      pathsToDelete.add(backUpImage.getfSPath());
      
      syncBackUpImageDAO.deleteBackUpImage(cloudId, backUpImage,null,miniCloud);
    }
    for(String path : pathsToDelete){
        // Removes both the stored file and its thumbnail at the same relative path. The boolean
        // result of File.delete is not checked, so a missing file does not stop the loop.
        File file = new File(registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName) + "ZallaVia" +GeneralHelperConstant.CLOUD_PATH_SEPARATOR + path);
        file.delete();
        file = new File(registry.get(cloudId).getPropertyFileValueZallaviaThumbnailsBasePath(cloudName) + "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + path);
        file.delete();
     }

  }
  private void deleteFileRevisionPermanently(int cloudId, String cloudName, File file, FileRevision fileRevision) {
    // The revision record is removed before the file. A failed file delete then throws a 500
    // FileOperationException with the record already gone. Folders and a null file skip the disk
    // step.
    fileRevisionDao.deleteRevision(cloudId, cloudName, fileRevision);
    if (!fileRevision.isFolder() && file != null) {
      if (!file.delete()) {
        throw new FileOperationException("coudlnt delete file", 500);
      }
    }
  }

  @Override
  public List<SharedFileImageElement> getAllFilesSharedWithMe(int cloudId, String cloudName, String userName) {
    List<SharedFileImageElement> elements = new ArrayList<SharedFileImageElement>();
    List<ObjectId> sharedFiles = new ArrayList<ObjectId>();
    User user = userDao.getUserInfoByName(cloudId, cloudName, userName);

    // An unknown user raises BaseException instead of returning an empty list.
    if (user == null) {
      throw new BaseException("User not found");
    }

    List<UsersSharedFile> usersSharedFileList = usersSharedFileDao.getUsersSharedFile(cloudId, userName);
    for (UsersSharedFile file : usersSharedFileList) {
    }

    // The revision lookup runs only when at least one id was collected.
    if (!sharedFiles.isEmpty()) {
      List<FileRevision> fileElements = fileRevisionDao.getLatestByRevisionsByConsoIds(cloudId, cloudName, sharedFiles, user.getUserName());
      elements.addAll(convertToSharedFileElements(fileElements, userName,""));
    }
    return elements;
  }

  @Override
  public List<SharedFileImageElement> getAllMySharedFiles(int cloudId, String cloudName, String userName) {
    List<SharedFileImageElement> elements = new ArrayList<SharedFileImageElement>();
    List<ObjectId> sharedFiles = new ArrayList<ObjectId>();

    User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
    if (user == null) {
      throw new BaseException("User not found");
    }
    // Ids come from two sources: shared files in each mini cloud folder the user is mapped to, and
    // entries directly under the fixed root folder.
    List<UserCloudAccessControl> cloudAccessControls = userMiniCloudMappingDao.getAccessControlMappingsByUser(cloudId, cloudName, user.getUserId());
    for (UserCloudAccessControl cloudAccessControl : cloudAccessControls) {
      MiniCloud miniCloud = miniCloudDao.getMiniCloudByID(cloudId, cloudName, cloudAccessControl.getMiniCloudFK());
      if (miniCloud == null) {
        continue;
      }
      String folderPath = "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + miniCloud.getMiniCloudName();
      List<ConsolidatedImage> consolidatedImages = consolidatedImageDao.getAllSharedFilesByDevicePath(cloudId, userName, cloudName, folderPath, true);
      if (consolidatedImages == null) {
        continue;
      }
      for (ConsolidatedImage consolidatedImage : consolidatedImages) {
        sharedFiles.add(consolidatedImage.getId());
      }
    }

    String base = "ZallaVia";
    List<ConsolidatedImage> consolidatedImages = consolidatedImageDao.getChildrenByFolder(cloudId, userName, cloudName, base);
    if (consolidatedImages == null) {
      return elements;
    }
    List<MiniCloud> clouds = miniCloudDao.getAllMiniCloud(cloudId, cloudName);
    List<String> miniCloudNames = new ArrayList<String>();
    for (MiniCloud cloud : clouds) {
      miniCloudNames.add(cloud.getMiniCloudName());

    }

    for (ConsolidatedImage image : consolidatedImages) {
      // A top-level folder not named after a mini cloud contributes all of its shared files. Any
      // other entry counts only if it has a shared timestamp and is shared by this user.
      if (!miniCloudNames.contains(image.getFileName()) && image.isFolder()) {
        String devicePath = "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + image.getFileName();
        List<ConsolidatedImage> consolidatedImages1 = consolidatedImageDao.getAllSharedFilesByDevicePath(cloudId, userName, cloudName, devicePath, true);
        if (consolidatedImages1 == null) {
          continue;
        }
        for (ConsolidatedImage consolidatedImage : consolidatedImages1) {
          sharedFiles.add(consolidatedImage.getId());
        }
      } else if (image.getSharedTimeStamp() != null && image.isSharedByMe()) {
        sharedFiles.add(image.getId());
      }
    }
    if (!sharedFiles.isEmpty()) {
      List<FileRevision> fileElements = fileRevisionDao.getLatestByRevisionsByConsoIds(cloudId, cloudName, sharedFiles, user.getUserName());
      elements.addAll(convertToSharedFileElements(fileElements, userName,""));
    }
    return elements;
  }

  private List<SharedFileImageElement> convertToSharedFileElements(List<FileRevision> fileRevisions, String cloudName, String minicloudName) {

    List<SharedFileImageElement> sharedFileImageElements = new ArrayList<SharedFileImageElement>();

    for (FileRevision fileRevision : fileRevisions) {
      SharedFileImageElement element = new SharedFileImageElement();
      element.setCloudName(cloudName);
      element.setMiniCloudName(minicloudName);
      element.setDevicePath(fileRevision.getConsolidatedImage().getDevicePath());
      element.setFileName(fileRevision.getConsolidatedImage().getFileName());
      element.setFileSysPath(fileRevision.getfSPath());
      element.setThumbnailPath("/t/ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileRevision.getfSPath());
      
      // A null or empty timestamp leaves it unset. An unparseable one is logged, and the element
      // is still added without it.
      try {
        String sharedTime = fileRevision.getConsolidatedImage().getSharedTimeStamp();
        if (sharedTime != null && !"".equals(sharedTime)) {
          long time = Long.parseLong(sharedTime);
          element.setSharedTimeStamp(time);
        }
      } catch (NumberFormatException e) {
        logger.trace("" + e);
        logger.error("Exception while converting to shared file elements " + e.getMessage());
      }
      sharedFileImageElements.add(element);
    }

    return sharedFileImageElements;
  }

@Override
  public ConsolidatedImage getConsolidatedImage(int cloudId, String userName, String cloudName,String fileName, String destinationPath) {
	  // The DAO takes destinationPath before fileName, the reverse of this method's parameter
	  // order.
	  return consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(cloudId, userName,cloudName,destinationPath,fileName);
  }
  
  @Override
  public ConsolidatedImage getExistingConsolidatedImage(int cloudId, String userName, String cloudName,String fileName, String destinationPath) {
	  return consolidatedImageDao.getExistingConsolidatedImageDBRecordByDevicePath(cloudId, userName,cloudName,destinationPath,fileName);
  }
  
    @Override
    public BackUpImage getExistingSyncBackUpImage(int cloudId, String userName, String cloudName, String fileName,
      String destinationPath, User user, MiniCloud miniCloud) {
    // Same argument reordering as above: the destination path goes before the file name.
    return syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePath(cloudId, userName, cloudName, destinationPath,
        fileName, user, miniCloud);
    }

  @Override
  public ConsolidatedImage getExistingConsolidatedImageForFolder(int cloudId, String userName, String cloudName,
      String fileName, String destinationPath) {
    return consolidatedImageDao.getExistingConsolidatedImageDBRecordByDevicePathForFolder(cloudId, userName, cloudName,
        destinationPath, fileName);
  }

  @Override
  public BackUpImage getExistingSyncBackUpImageForFolder(int cloudId, String userName,String cloudNameTemp, String fileName,
      String fileCompletePath, User user, MiniCloud miniCloud) {
    return syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolder(cloudId, userName,cloudNameTemp,fileCompletePath,fileName,user,miniCloud);
  }
}
