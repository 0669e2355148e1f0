package com.zallavia.bluvault.sync.service.impl;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.dto.ShareAndSearchDLTO;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.pcbd.dao.ConsolidatedImageDao;
import com.zallavia.pcbd.dao.MiniCloudDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class provides the services related to file sync/cut resource
 */
@Service
public class ResourceSyncServiceImpl implements ResourceSyncService {

    private static Logger logger = LogManager.getLogger(ResourceSyncServiceImpl.class);
    
    @Resource
    private ConsolidatedImageDao consolidatedImageDao;
    
    @Resource
    private UserDao userDao;

    @Resource
    private MiniCloudDao miniCloudDao;
    
    @Autowired
    private MiniCloudAccessControlService miniCloudAccessControlService;

    @Resource
    private SyncBackUpImageDAO syncBackUpImageDAO;

    /**
     * To Get ConsolidatedImageList present in Specified Path to Cut
     * 
     * @param cloudId
     * @param userName
     * @param cloudName
     * @param file : Resource of the Base Folder or file to be Cut
     */
    @Override
    public List<ConsolidatedImage> getConsolidatedImageListToCut(int cloudId,
            String userName, String cloudName, FileElement file) {

        // Taken before the query, so records created after this call starts are not returned.
        Date date = new Date();
        long currentTimeStamp = date.getTime();
        List<ConsolidatedImage> fileListFromDatabase = new ArrayList<ConsolidatedImage>();
        ConsolidatedImage ci = consolidatedImageDao
                .getConsolidatedImageDBRecordByDevicePath(cloudId, userName,
                        cloudName, file.getFileCompletePath(), file.getFileName());
        // A missing base record is only logged; a folder's children are still collected.
        if (ci!=null&&ci.isPresent()) {
            logger.debug("adding base consoimage to cut."+ file.getFileCompletePath() + "/" + file.getFileName());
            fileListFromDatabase.add(ci);
        }else{
            logger.debug("ERROR: base image shud be present and shud not be null");
        }
       
        if (file.isFolder()) {
            fileListFromDatabase.addAll(consolidatedImageDao.getAllExistingRecordsBeforeCurrentTimeStamp(
                    cloudId, userName, cloudName, currentTimeStamp,
                    file.getFileCompletePath() + "/" + file.getFileName()));
        }
        logger.debug("size returned from getConsolidatedImageListToCut : " + fileListFromDatabase.size());
        // Callers get null, not an empty list, when nothing matches.
        if (fileListFromDatabase.isEmpty()) {
            return null;
        }
        return fileListFromDatabase;
    }

    /**
     * Existing records are updated and saved; new ones are saved as given. In both cases the
     * caller's isPresent flag overrides the stored one.
     */
    @Override
    public List<ConsolidatedImage> saveFinalConsolidatedFileList(int cloudId,
            String userName, String cloudName,
            List<ConsolidatedImage> imageList, boolean isPresent) {

        List<ConsolidatedImage> images = new ArrayList<ConsolidatedImage>();

        for (ConsolidatedImage fileImage : imageList) {

            ConsolidatedImage image = consolidatedImageDao
                    .getConsolidatedImageDBRecordByDevicePath(cloudId,
                            userName, cloudName, fileImage.getDevicePath(),
                            fileImage.getFileName());
            if (image != null) {
                logger.debug("record found: " + image.getDevicePath() + "/" +
                        image.getFileName()+"ispresent:"+isPresent);
                copyConsolidatedImage(fileImage, "0000000000", (ConsolidatedImage) image,System.currentTimeMillis());
                // Set after the copy, so the caller's flag is the one that gets saved.
                image.setPresent(isPresent);
                consolidatedImageDao.saveToConsolidatedImageDB(cloudId,
                        cloudName, image);
                images.add(image);

            } else {
                logger.debug("Inserting new record: " + fileImage.getDevicePath() + "/" +
                        fileImage.getFileName()+"ispresent:"+isPresent);
                // The caller's own object is changed and saved here, not a copy.
                fileImage.setPresent(isPresent);
                consolidatedImageDao.saveToConsolidatedImageDB(cloudId,
                        cloudName, fileImage);
                images.add(fileImage);
            }

        }

        return images;

    }

    /**
     * To build the Destination Path for the resources in BackUPImageList
     * 
     * @param originalSourcePath : Original Source resource Path for base folder
     * @param newSourcePath : Source resource Path of base Folder or Subfolder
     *            inside base folder.
     * @param destinationPath : new Path Specified for resouce cut
     * @return String
     */

    private String buildDestinationDevicePath(String originalSourcePath,
            String newSourcePath, String destinationPath) {
        String path = "";
        // Rebases a path from the old prefix onto the new one. For example, original "a/Docs", new
        // source "a/Docs/sub" and destination "a/Reports" give "a/Reports/sub". Returns "" when
        // the path does not start with the original prefix.
        if (newSourcePath.startsWith(originalSourcePath)) {
            String temp = newSourcePath.substring(originalSourcePath.length());
            path = destinationPath + temp;
        }
        return path;
    }


    private void convertToConsolidatedImage(FileElement fileElement,
            String regID, ConsolidatedImage conso) {
        String parentFilePathTemp = fileElement.getFileCompletePath();
        String devicePath = fileElement.getFileCompletePath();
        // Only one trailing slash is removed: "a/b/" becomes "a/b". The element's own path is
        // changed as well.
        if (parentFilePathTemp.endsWith("/")) {
            int lastIndex = parentFilePathTemp.lastIndexOf('/');
            devicePath = parentFilePathTemp.substring(0, lastIndex);
        }
        fileElement.setFileCompletePath(devicePath);
        conso.setDevicePath(fileElement.getFileCompletePath());
        conso.setFileName(fileElement.getFileName());
        logger.debug(fileElement.getFileCompletePath()
                + "....convertToConsolidatedImage...."
                + fileElement.getFileName());

        // Use the file's real modified timestamp, falling back to the
        // current system timestamp when it is not set.
        long modifiedTimeStampDate = fileElement.getLastModifiedTimestamp();
        long timeMilliSec = System.currentTimeMillis();
        conso.setCrawlStartTimestamp(timeMilliSec);
        conso.setFolder(fileElement.isFolder());
        conso.setPresent(fileElement.isExists());
        if (fileElement.getMd5checksum() != null
                && !"".equals(fileElement.getMd5checksum())) {
            conso.setMD5(fileElement.getMd5checksum());
        } else {
            // A missing or empty checksum is stored as the four-letter string "null", not as a
            // null value.
            conso.setMD5("null");
        }
        conso.setMetaData(fileElement.getMetaData());
        conso.setRegID(regID);

        // set modified time
        if (modifiedTimeStampDate <= 0) {
            conso.setModifiedTime(String.valueOf(timeMilliSec));
        } else {
            conso.setModifiedTime(String.valueOf(modifiedTimeStampDate));
        }

        try {
            // A size that fails to parse is logged and left unset; the conversion still completes.
            if (fileElement.getSize() != null && !"".equals(fileElement.getSize())) {
                conso.setSize(Double.parseDouble(fileElement.getSize()));
            }
        } catch (NumberFormatException e) {
            logger.trace("NumberFormatException " + e);
            logger.error("NumberFormatException " + e.getMessage());
        } catch (Exception e) {
            logger.trace("Exception" + e);
            logger.error("Exception`" + e.getMessage());
        }

    }

    /**
     * @param fileElement
     * @param backUpImage
     * @param deviceUUID
     */
    private void convertToSyncBackUpImage(FileElement fileElement,
            BackUpImage backUpImage, String deviceUUID) {
        // Same conversion as convertToConsolidatedImage, but for a BackUpImage tagged with the
        // device UUID.
        String parentFilePathTemp = fileElement.getFileCompletePath();
        String devicePath = fileElement.getFileCompletePath();
        if (parentFilePathTemp.endsWith("/")) {
            int lastIndex = parentFilePathTemp.lastIndexOf('/');
            devicePath = parentFilePathTemp.substring(0, lastIndex);
        }
        fileElement.setFileCompletePath(devicePath);
        backUpImage.setDevicePath(fileElement.getFileCompletePath());
        backUpImage.setFileName(fileElement.getFileName());
        logger.debug(fileElement.getFileCompletePath()
                + "....convertToBackUpImage...." + fileElement.getFileName());

        // Use the file's real modified timestamp, falling back to the
        // current system timestamp when it is not set.
        long modifiedTimeStampDate = fileElement.getLastModifiedTimestamp();
        long timeMilliSec = System.currentTimeMillis();
        backUpImage.setCrawlStartTimestamp(timeMilliSec);
        backUpImage.setFolder(fileElement.isFolder());
        backUpImage.setPresent(fileElement.isExists());
        if (fileElement.getMd5checksum() != null
                && !"".equals(fileElement.getMd5checksum())) {
            backUpImage.setMd5Checksum(fileElement.getMd5checksum());
        } else {
            backUpImage.setMd5Checksum("null");
        }

        backUpImage.setDeviceUUID(deviceUUID);
        // set modified time
        if (modifiedTimeStampDate <= 0) {
            backUpImage.setLastServerModifiedTime(timeMilliSec);
        } else {
            backUpImage.setLastServerModifiedTime(modifiedTimeStampDate);
        }

        try {
            if (fileElement.getSize() != null && !"".equals(fileElement.getSize())) {
                // The size is truncated to a whole number, so "12.7" is stored as 12.
                backUpImage.setSize((long) Double.parseDouble(fileElement
                        .getSize()));
            }
        } catch (NumberFormatException e) {
            logger.trace("NumberFormatException " + e);
            logger.error("NumberFormatException " + e.getMessage());
        } catch (Exception e) {
            logger.trace("Exception" + e);
            logger.error("Exception`" + e.getMessage());
        }
    }

    /**
     * To Rename one File in Sync
     * 
     */
    @Override
    public ShareAndSearchDLTO renameResourceFile(int cloudId, String cloudName,
            Cloud cloud, String dPath, String oldFileName, String newFileName,
            String userName, String deviceName, boolean isPathInsideMC, boolean isFolder) {
       
        double sizeIncremental = 0;
        List<SearchIndex> searchIndexs = new ArrayList<SearchIndex>();
        String userNameVal = userName;
        User user = null;
        MiniCloud miniCloud = null;
        
        if(isPathInsideMC) {
        // Inside a mini cloud, records are looked up with an empty user name and the mini cloud,
        // and user stays null; otherwise they are looked up through the user.
        userNameVal="";
        String mcName=getMCName(dPath);
        miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName,
                mcName);
        }else {
            user = userDao.getUserByName(cloud.getCloudId(),
                    userName);
        }
        
        
        
        BackUpImage backUpImageNew = (BackUpImage) syncBackUpImageDAO
                .getExistingBackUpImageDBRecordByDevicePath(cloud.getCloudId(), 
                        userNameVal, cloud.getCloudName(),
                        dPath, newFileName, user, miniCloud);
        // Returns null without writing anything when a record already exists under the new name.
        if (backUpImageNew != null) {
            return null;
        }
        
        BackUpImage backUpImageOld = null;
        // A folder is found by its existing record, while a file must have a present revision
        // under the old name.
        if (isFolder) {
            backUpImageOld = (BackUpImage) syncBackUpImageDAO
                    .getExistingBackUpImageDBRecordByDevicePath(cloud.getCloudId(), 
                            userNameVal, cloud.getCloudName(), dPath, oldFileName, user, miniCloud);
        
            
        } else {
           backUpImageOld = syncBackUpImageDAO
                 .getLatestPresentRecordForFileNameAndDevicePath(cloud.getCloudId(),
                         userNameVal, dPath, oldFileName, user, miniCloud);
           
        }
        // Returns null when there is nothing to rename.
        if (backUpImageOld == null) {
            return null;
        }
        
        List<String> sharedFileNameList = new ArrayList<String>();
        List<String> sharedDevicePathList = new ArrayList<String>();


        // check if the file is present in database
        // if the file is present
        // Create Duplicate Object of that file
        // Change the Properties of that Object
        // Make the flag of old Object to false
        // Insert the new Object in database
        // Run ref_count in chunk detail
        
        BackUpImage backUpImageRecord = (BackUpImage) syncBackUpImageDAO
                .getBackUpImageDBRecordByDevicePath(cloud.getCloudId(), userNameVal,
                        cloud.getCloudName(), dPath, newFileName, user, miniCloud);

        long timeMilliSec = System.currentTimeMillis();
        if (!backUpImageOld.isFolder()) {
            BackUpImage backUpImage = new BackUpImage();
            // Copying properties
            BeanUtils.copyProperties(backUpImageOld, backUpImage, new String[] {
                    "id" });
            backUpImage.setLastServerModifiedTime(timeMilliSec);
            backUpImage.setCrawlStartTimestamp(timeMilliSec);
            backUpImage.setFileName(newFileName);
            backUpImage.setUserName(userName);
            backUpImage.setDeviceUUID("Portal");
            backUpImage.setStatus(CPHelperConstant.REVISION_STATUS.ADDED
                    .toString());
            // This lookup is separate from the earlier existence check; when it finds a record,
            // the new image goes through handleVersioning before it is saved.
            if (backUpImageRecord != null) {
                handleVersioning(cloud, backUpImage, userName, userNameVal, user, miniCloud);
            }
            logger.debug( userName + "saving: " +
                    backUpImageOld.getDevicePath() + "/" + newFileName);
            syncBackUpImageDAO
                    .saveToBackUpImageDB(cloud.getCloudId(), cloud.getCloudName(), backUpImage, user, miniCloud);
            // The new revision reuses the old chunk files, so their reference counts are raised
            // under the old record's user name.
            increaseRefCountInChunkDetail(cloudId, backUpImageOld.getChunkFiles(),
                    backUpImageOld.getUserName());
            
            // Re-read only after the new revision is saved; the DELETED revision below copies this
            // latest record for the old name, so the old name ends up marked not present.
            BackUpImage sourceBackUpImageLatestVersion = (BackUpImage) syncBackUpImageDAO
                .getExistingBackUpImageDBRecordByDevicePath(cloud.getCloudId(),
                        userNameVal, cloud.getCloudName(),
                        dPath, oldFileName, user, miniCloud);
            
            BackUpImage  sourceImageDelete =  new BackUpImage();
            BeanUtils.copyProperties(sourceBackUpImageLatestVersion, sourceImageDelete, new String[] {
                "id" });
            sourceImageDelete.setLastServerModifiedTime(timeMilliSec);
            sourceImageDelete.setCrawlStartTimestamp(timeMilliSec);
            sourceImageDelete.setStatus(CPHelperConstant.REVISION_STATUS.DELETED
                .toString());
            sourceImageDelete.setDeviceUUID("Portal");
            sourceImageDelete.setPresent(false);
            syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), cloud.getCloudName(), sourceImageDelete, user, miniCloud);
            
            // Fills sharedFileNameList and sharedDevicePathList, which are returned to the caller.
            deleteSyncSharedFiles(sharedFileNameList, sharedDevicePathList,sourceBackUpImageLatestVersion);
            
            sizeIncremental += backUpImage.getSize();

        } else {
            logger.debug("will rename children now....copying renaming relative paths in children");

            // Old and new base paths act as the prefixes that buildDestinationDevicePath swaps in
            // every child path.
            String originalSourcePath = dPath
                    + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                    + oldFileName;
            String newDestinationPath = dPath + "/" + newFileName;

            // get current date timestamp for rename operation
            Date date = new Date();
            // Taken once so every subfolder query below uses the same cut-off.
            long currentTimeStamp = date.getTime();

            List<BackUpImage> folderList = new ArrayList<BackUpImage>();
            // Seeded with the base folder so the files directly inside it are moved by the same
            // loop that handles its subfolders.
            folderList.add(backUpImageOld);
            getChildFoldersForBaseFolder(cloud.getCloudId(), cloud.getCloudName(),
                    userNameVal, originalSourcePath, folderList, user, miniCloud, true);
            logger.debug("Number of subfolders inside the base folder : " + folderList.size());
            
            // Loop through each sub-folder to check its children files and
            // rename them
            for (BackUpImage subFolder : folderList) {
                String folderDevicePath = subFolder.getDevicePath() + "/"
                        + subFolder.getFileName();
                List<BackUpImage> fileListFromDatabase = syncBackUpImageDAO
                        .getLatestExistingRecordsBeforeCurrentTimeStampForPath(
                                cloud.getCloudId(), userNameVal, cloud.getCloudName(),
                                currentTimeStamp, folderDevicePath, user, miniCloud);
                
                logger.debug("Subfolder :  " + subFolder.getDevicePath() + "/" + subFolder.getFileName()
                + " Number of files : "+ fileListFromDatabase.size());
                for (BackUpImage sourceSubFolderFile : fileListFromDatabase) {
                    
                    // Each child is re-read as its latest present revision, and only a present one
                    // is copied to the new path.
                    sourceSubFolderFile = syncBackUpImageDAO
                            .getLatestPresentRecordForFileNameAndDevicePath(
                                    cloudId, userNameVal, sourceSubFolderFile.getDevicePath(), 
                                    sourceSubFolderFile.getFileName(),user, miniCloud);

                    String newPath = buildDestinationDevicePath(
                            originalSourcePath, sourceSubFolderFile.getDevicePath(),
                            newDestinationPath);
                   logger.debug("new destination path: " + newPath);

                    // An empty path means the child's device path does not start with
                    // originalSourcePath; such a child is skipped.
                    if (!newPath.isEmpty() && !"".equals(newPath)) {
                        BackUpImage backUpImageChildRecord = (BackUpImage) syncBackUpImageDAO
                                .getBackUpImageDBRecordByDevicePath(cloud.getCloudId(),
                                        userName, cloud.getCloudName(), newPath,
                                        sourceSubFolderFile.getFileName(),user, miniCloud);

                        BackUpImage backUpImageNewPath = new BackUpImage();
                        if (sourceSubFolderFile.isPresent()) {

                            // Copying properties
                            BeanUtils.copyProperties(sourceSubFolderFile,
                                    backUpImageNewPath, new String[] { "id" });
                            backUpImageNewPath.setDevicePath(newPath);
                            backUpImageNewPath
                                    .setLastServerModifiedTime(timeMilliSec);
                            backUpImageNewPath
                                    .setCrawlStartTimestamp(timeMilliSec);
                            backUpImageNewPath.setUserName(userName);
                            backUpImageNewPath.setPresent(true);
                            backUpImageNewPath.setDeviceUUID("Portal");
                            backUpImageNewPath.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
                            if (backUpImageChildRecord != null) {
                                handleVersioning(cloud, backUpImageNewPath, userName, userNameVal, user, miniCloud);
                            }
                            syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                                    cloud.getCloudName(), backUpImageNewPath, user, miniCloud);
                            increaseRefCountInChunkDetail(cloudId,
                                    sourceSubFolderFile.getChunkFiles(), sourceSubFolderFile.getUserName());
                            
                            // delete old file entry from db
                            BackUpImage  sourceChildImageDelete =   new BackUpImage();
                            BeanUtils.copyProperties(sourceSubFolderFile, sourceChildImageDelete, new String[] {
                                "id" });
                            // currentTimeStamp was taken after timeMilliSec, so a DELETED revision
                            // is never stamped earlier than the ADDED revision written for the
                            // same rename.
                            sourceChildImageDelete.setLastServerModifiedTime(currentTimeStamp);
                            sourceChildImageDelete.setCrawlStartTimestamp(currentTimeStamp);
                            sourceChildImageDelete.setStatus(CPHelperConstant.REVISION_STATUS.DELETED
                                .toString());
                            sourceChildImageDelete.setDeviceUUID("Portal");
                            sourceChildImageDelete.setPresent(false);
                            syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                                cloud.getCloudName(), sourceChildImageDelete, user, miniCloud);
                            deleteSyncSharedFiles(sharedFileNameList, sharedDevicePathList,sourceSubFolderFile);
                            
                            logger.debug(userName + "File to copy: " + newPath + "/"
                                    + sourceSubFolderFile.getFileName());
                            sizeIncremental += backUpImageNewPath.getSize();
                        }

                    }
                }
                 BackUpImage folderBackUpImageNewPath=new BackUpImage();
                 BeanUtils.copyProperties(subFolder, folderBackUpImageNewPath, new String[]{"id"});
                 
                 folderBackUpImageNewPath.setLastServerModifiedTime(timeMilliSec);
                 folderBackUpImageNewPath.setCrawlStartTimestamp(timeMilliSec);
                 folderBackUpImageNewPath.setUserName(userName);
                 folderBackUpImageNewPath.setPresent(true);
                 folderBackUpImageNewPath.setDeviceUUID("Portal");
                 folderBackUpImageNewPath.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
                 // The base folder keeps its device path and takes the new name, while a subfolder
                 // keeps its name and gets a rewritten path. For example, dPath "u/A" renamed from
                 // "Docs" to "Reports" moves "u/A/Docs/x" to "u/A/Reports/x". The match ignores
                 // case.
                 if(subFolder.getFileName().equalsIgnoreCase(oldFileName)&&subFolder.getDevicePath().equalsIgnoreCase(dPath)){
                     folderBackUpImageNewPath.setFileName(newFileName);
                     folderBackUpImageNewPath.setDevicePath(subFolder.getDevicePath());
                 }else{
                    String newSubFolderPath=buildDestinationDevicePath(
                             originalSourcePath, subFolder.getDevicePath(),
                             newDestinationPath);
                    folderBackUpImageNewPath.setDevicePath(newSubFolderPath);
                     
                 }
                  syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                         cloud.getCloudName(), folderBackUpImageNewPath, user, miniCloud);
                //delete old folder record
               
                BackUpImage folderSourceSubFolderDelete = new BackUpImage();
                // Unlike the other copies in this method, "id" is not excluded here, so this
                // DELETED row carries the subfolder's own id.
                BeanUtils.copyProperties(subFolder, folderSourceSubFolderDelete);
                 
                folderSourceSubFolderDelete.setLastServerModifiedTime(currentTimeStamp);
                folderSourceSubFolderDelete.setCrawlStartTimestamp(currentTimeStamp);
                folderSourceSubFolderDelete.setDeviceUUID("Portal");
                folderSourceSubFolderDelete.setStatus(CPHelperConstant.REVISION_STATUS.DELETED.toString());
                folderSourceSubFolderDelete.setPresent(false);
                    syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),
                      cloud.getCloudName(), folderSourceSubFolderDelete, user, miniCloud);
                 deleteSyncSharedFiles(sharedFileNameList, sharedDevicePathList, subFolder);
                   
                }
                
        }
        
        // Inside a mini cloud, both the user name and the user are passed as null.
        if(isPathInsideMC) {
            updateModifiedTimeStamp(cloudId, null, cloudName, dPath,
                    timeMilliSec, null, miniCloud);
        }else {
        updateModifiedTimeStamp(cloudId, userName, cloudName, dPath,
                timeMilliSec, user, miniCloud);
        }
        String mcNameFromPath = "";
        if(isPathInsideMC) {
        mcNameFromPath = getMCName(dPath);
        }
        // The parameters are reused as full paths only for the statistic text, for example
        // "u/A/Docs to u/A/Reports".
        oldFileName = dPath + "/" + oldFileName;
        newFileName = dPath + "/" + newFileName;
        saveStatisticToDatabase(cloudId, cloudName, "renamed", userName,
                oldFileName + " to " + newFileName, deviceName,
                System.currentTimeMillis(), backUpImageOld.getDevicePath(), isPathInsideMC, mcNameFromPath);

        return new ShareAndSearchDLTO(searchIndexs, sharedFileNameList,
                sharedDevicePathList);
    }

    /**
     * To get deleted resources details for trash
     * 
     * @param cloudId
     * @param cloudName
     * @param userName
     * @param user
     * @return
     */
    @Override
    public List<BackUpImage> getDeletedResourceFilesForTrash(int cloudId, String cloudName,
        String userName, User user) {

        List<BackUpImage> deletedImagesList = new ArrayList<>();

        List<MiniCloudElement> userMiniClouds = miniCloudAccessControlService.getAllMiniCloudsForUser(cloudId, cloudName, userName).getMiniClouds();
        
        for (MiniCloudElement miniCloudElement : userMiniClouds) {
            MiniCloud miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName,
                miniCloudElement.getMiniCloudName());
    
            // Deleted images in a mini cloud are keyed by the device path "ZallaVia/" plus its
            // name, for example "ZallaVia/Team".
            String devicePath = "ZallaVia/"+miniCloudElement.getMiniCloudName();
    
            List<BackUpImage> miniCloudFilesDeletedList = syncBackUpImageDAO.getDeletedBackupImagesByMiniCloud(cloudId, devicePath, miniCloud);
            deletedImagesList.addAll(miniCloudFilesDeletedList);
        }
            
        // The user's own deleted images come after all mini cloud entries in the returned list.
        List<BackUpImage> userFilesDeletedList = syncBackUpImageDAO.getDeletedBackupImagesByUser(cloudId, userName, user);
        deletedImagesList.addAll(userFilesDeletedList);

        return deletedImagesList;
    }
    

}
