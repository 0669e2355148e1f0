package com.zallavia.bluvault.sync.service.impl;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.helper.SearchIndexHelper;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.util.PathGenerator;
import com.zallavia.paracloud.util.ThumbnailHelper;
import com.zallavia.pcbd.dao.ConsolidatedImageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.zallavia.pcsd.domain.SyncPolicy;

import jakarta.annotation.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;

@Service
public class ResourceSyncServiceImpl implements ResourceSyncService {

    private static Logger logger = LogManager.getLogger(ResourceSyncServiceImpl.class);

    @Resource
    private ConsolidatedImageDao consolidatedImageDao;
    
    @Resource
    private UserDao userDao;
    
    @Resource
    private FileRevisionDao fileRevisionDao;
    
    @Resource
    private ExternalStorageBackupFileDao externalStorageBackupFileDao;
    
    @Resource
    private UserSyncOverViewDao userSyncOverViewDao;
    
    @Resource
    private SyncBackUpImageDAO  syncBackUpImageDAO;

    @Autowired
    CloudConfigRegistry registry;

    /**
     * Records a portal upload as a sync backup image and moves the uploaded temp file into
     * checksum-based storage. Returns null for a rejected name and an empty list otherwise.
     */
    @Override
    public List<SearchIndex> uploadResourceFile(int cloudId, String cloudName, Cloud cloud,
            FileElement fileElement, String userName,boolean isMiniCloud,User user,MiniCloud miniCloud, boolean isPathInsideMiniCoud) throws Exception {

        long currentTime = System.currentTimeMillis();

        String name = fileElement.getFileName();

        // Reject file names containing special characters
        char[] cs = { '/', '*', '"', ':', '<', '>' };
        // A name with any of these characters returns null rather than an empty list, so callers
        // can tell a rejected name apart.
        for (char c : cs) {

            Character c1 = c;
            if (name.contains(c1.toString())) {
                return null;
            }
        }

        // This list is never filled here, so every accepted upload returns it empty.
        List<SearchIndex> searchIndexes = new ArrayList<SearchIndex>();
        
        long filesize = 0l;
        String sourceTempPath = registry.get(cloudId).getPropertyFileValueDefaultUploadPath(cloudName)+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileElement.getFileName();
       
        File file = new File(sourceTempPath);
        
        String status = CPHelperConstant.REVISION_STATUS.ADDED.toString();

        double filesizeInKB = 0;
        if (file.exists()) {
            filesize = file.length();
            // The size is rounded up to whole KB, so 1 byte counts as 1 KB. A missing temp file
            // leaves the size at 0.
            filesizeInKB = Math.ceil(filesize / 1024.0);
        }
        BackUpImage backUpImage = syncBackUpImageDAO
                .getBackUpImageDBRecordByDevicePathWithoutRegex(cloud.getCloudId(), userName,
                    cloud.getCloudName(), fileElement.getFileCompletePath(), fileElement.getFileName(), user,miniCloud);

        //handle minicloud
        if(isMiniCloud && backUpImage!=null){
            // For mini clouds any existing record is ignored and a new one is always created.
            backUpImage = null;
        }
        if (backUpImage != null) {
            if (backUpImage.isPresent()) {
                status = CPHelperConstant.REVISION_STATUS.MODIFIED.toString();
                // This returns unless both the stored entry and the incoming element are files. A
                // folder on either side is never overwritten here.
                if (backUpImage.isFolder() && fileElement.isFolder() ||
                        backUpImage.isFolder() && !fileElement.isFolder() ||
                        !backUpImage.isFolder() && fileElement.isFolder()) {

                    return searchIndexes;
                }
                // Verify whether it is the same file
                if (backUpImage.getMd5Checksum().equals(fileElement.getMd5checksum())) {

                    if (file.exists()) {
                        file.delete();
                    }
                    return searchIndexes;
                }
            }
            backUpImage.setPresent(true);
            backUpImage.setSize((long) filesizeInKB);
            backUpImage.setCrawlStartTimestamp(currentTime);
            backUpImage.setLastServerModifiedTime(currentTime);
            backUpImage.setMd5Checksum(fileElement.getMd5checksum() == null ? "null"
                    : fileElement.getMd5checksum());
            backUpImage.setFolder(fileElement.isFolder());

            backUpImage.setDeviceUUID("0000000000");

        } else  {
            backUpImage = new BackUpImage();
            convertToSyncBackUpImage(fileElement, backUpImage, "Portal");
            backUpImage.setPresent(true);
            backUpImage.setSize((long) filesizeInKB);
            
        } 
        backUpImage.setUserName(userName);
        backUpImage.setStatus(status);
        // The storage path is derived from the checksum, so the same content always maps to the
        // same path.
        backUpImage.setfSPath(PathGenerator.getFsPath(backUpImage.getMd5Checksum()));
        backUpImage.setSync(true);
        backUpImage.setMiniCloud(isMiniCloud);
        // The record is saved and the timestamps are updated before the file is moved, so a
        // failure in moveFile leaves the record in place.
        syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),cloud.getCloudName(), backUpImage, user,miniCloud);
        if(isPathInsideMiniCoud){
            updateModifiedTimeStamp(cloudId, null, cloudName, fileElement.getFileCompletePath(), currentTime,null,miniCloud);
        }else{
            updateModifiedTimeStamp(cloudId, userName, cloudName, fileElement.getFileCompletePath(), currentTime,user,miniCloud);
        }

        // Folders have no content on disk, so there is nothing to move or thumbnail.
        if (backUpImage.isFolder()) {
            return searchIndexes;
        }

        String destinationPath = registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName)
                + "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath();
        File parent = new File(destinationPath);
        
        File f = parent.getParentFile();
        // Create folder if already not exists
        if (!f.exists())
            f.mkdirs();

        // The moveFile method of Commons IO throws if the destination already exists.
        FileUtils.moveFile(new File(sourceTempPath), new File(destinationPath));
        // Thumbnails are built from the file at its new storage location, using the original file
        // name's extension.
        ThumbnailHelper.createThumbnails(cloudName, registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName)
                + "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                + backUpImage.getfSPath(), "ZallaVia"
                + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backUpImage.getfSPath(),
                FilenameUtils.getExtension(backUpImage.getFileName()));
        
        return searchIndexes;
    }
    
    @Override
    public List<SearchIndex> uploadMCResourceFile(Cloud cloud, String userName,
            FileElement fileElement,MiniCloud miniCloud) throws Exception {

        long currentTime = System.currentTimeMillis();
        String mcName = fileElement.getFileName();
        char[] cs = { '/', '*', '"', ':', '<', '>' };
        for (char c : cs) {

            Character c1 = c;
            if (mcName.contains(c1.toString())) {
                return null;
            }
        }
        long fileSize = 0l;
        String sourceTempPath = registry.get(cloud.getCloudId()).getPropertyFileValueDefaultUploadPath(cloud.getCloudName())+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileElement.getFileName();
        File file = new File(sourceTempPath);
        String status = CPHelperConstant.REVISION_STATUS.ADDED.toString();

        double filesizeInKB = 0;
        if (file.exists()) {
            fileSize = file.length();
            filesizeInKB = Math.ceil(fileSize / 1024.0);
        }
        // A new record is always created here, with no lookup of an existing entry, and the temp
        // file is not moved.
        BackUpImage backUpImage = new BackUpImage();
        convertToSyncBackUpImage(fileElement, backUpImage, "Portal");
        backUpImage.setMiniCloud(true);
        backUpImage.setPresent(true);
        backUpImage.setSize((long) filesizeInKB);
        backUpImage.setUserName(userName);
        backUpImage.setStatus(status);
        backUpImage.setSync(true);
        backUpImage.setfSPath(PathGenerator.getFsPath(backUpImage.getMd5Checksum()));
        syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),cloud.getCloudName(), backUpImage,null,miniCloud);
        return new ArrayList<SearchIndex>(
                SearchIndexHelper.addorUpdateIndex(cloud.getCloudId(), cloud.getCloudName(),backUpImage));
    }
    

    /**
     * Creates or updates the consolidated image for an uploaded file, together with any missing
     * parent folders, and writes a revision for each. Returns "SPECIAL_CHARACTERS" for a rejected
     * name.
     */
    @Override
    public String insertSyncEntryForFileUsingPortal(int cloudId, String cloudName, Cloud cloud, FileElement fileElement,
            String userName, boolean isPathInsideMC, String deviceUUID, boolean isFileInfected) throws Exception {
        long currentTime = System.currentTimeMillis();
        String name = fileElement.getFileName();
        String userNameVal = null;
        String regID = null;
        // Portal uploads have no device, so they get the same placeholder registration id that is
        // written as the device id on portal re-uploads.
        if ("Portal".equals(deviceUUID)) {
        	regID = "0000000000";
        } else {
        	regID = deviceUUID;
        	
        }
         
        char[] cs = { '/', '*', '"', ':', '<', '>' };
        for (char c : cs) {

            Character c1 = c;
            if (name.contains(c1.toString())) {
                return "SPECIAL_CHARACTERS";
            }
        }

        FileRevision fileRevision = new FileRevision();
        long filesize = 0l;
        String status = CPHelperConstant.REVISION_STATUS.ADDED.toString();

        // The element's size string is in bytes and is rounded up to whole KB; a non-numeric size
        // throws. For example, 1500 bytes gives 2 KB and 1024 bytes gives 1 KB.
        double filesizeInKB = Math.ceil(Double.parseDouble(fileElement.getSize()) / 1024.0);
        userNameVal = userName;
        // Inside a mini cloud, records are looked up with an empty user name. The record itself
        // still gets the real user name further down.
        if (isPathInsideMC) {
            userNameVal = "";
        }
        String parentFilePathTemp = fileElement.getFileCompletePath();
        String devicePath = parentFilePathTemp;
        // Only one trailing slash is removed. For example, "/a/b/" becomes "/a/b" so it matches
        // stored device paths.
        if (parentFilePathTemp.endsWith("/")) {
            int lastIndex = parentFilePathTemp.lastIndexOf('/');
            devicePath = parentFilePathTemp.substring(0, lastIndex);
        }
        fileElement.setFileCompletePath(devicePath);
        logger.debug(".....completepath and filename..." + fileElement.getFileCompletePath()
                + "......" + fileElement.getFileName());
        ConsolidatedImage imageFile = consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(
                cloud.getCloudId(), userNameVal, cloud.getCloudName(),
                fileElement.getFileCompletePath(), fileElement.getFileName());
         
      
        double storageUtilized = 0.0;
        if (imageFile != null) {
            logger.debug(".....already db entry is there check md5....");
            if (imageFile.isPresent()) {
                status = CPHelperConstant.REVISION_STATUS.MODIFIED.toString();
                logger.debug(".....already db entry is there check md51...." + imageFile.getMD5()
                        + "...chec.." + fileElement.getMd5checksum());
            }
            try {
                
                File fileObj = new File(fileElement.getFileCompletePath());
                logger.debug(".....check if folder exists...."+fileObj.getParent() +".....path.,,"+fileObj.getName());
                ConsolidatedImage  folderPathExists = null;
                //check for folders
                String[] paths = fileElement.getFileCompletePath().split((File.separator.equals("\\"))? "\\\\" : "/");
                String currentPath = "";
                for (String path : paths) {
                    if(StringUtils.isEmpty(currentPath)) {
                        currentPath = path;
                    }else {
                        
                        folderPathExists =
                                consolidatedImageDao.getExistingConsolidatedImageDBRecordByDevicePathForFolderLatest(cloudId, userNameVal, cloudName,
                            currentPath, path);
                        if (folderPathExists != null) {
                            // A folder marked deleted is restored, so that a file re-added inside
                            // it is reachable again.
                            if(folderPathExists.isPresent()==false ) {
                                logger.debug(".....folder does  exists but it is deleted...."+folderPathExists.isPresent());
                                consolidatedImageDao.updateDeletedFolder(cloudId, folderPathExists.getId());
                            }
                        }
                        currentPath = currentPath +"/"+path;
                        
                    }
                    logger.debug(".....pathhss are ...."+currentPath);
                }
               
                
            } catch (Exception e) {
                logger.error("...error trying to restore deleted folders....");
                
            }
            imageFile.setPresent(true);
            imageFile.setSize(filesizeInKB);
            imageFile.setCrawlStartTimestamp(currentTime);
            imageFile.setModifiedTime(String.valueOf(currentTime));
            imageFile.setMD5(fileElement.getMd5checksum() == null ? "null" : fileElement
                    .getMd5checksum());
            imageFile.setFolder(fileElement.isFolder());
            imageFile.setRegID(regID);
            imageFile.setMetaData(fileElement.getMetaData() == null ? "null" : fileElement.getMetaData());
            imageFile.setFileInfected(isFileInfected);

            // Pruning runs before this upload's revision is saved, so the count it reads does not
            // include that revision. It only happens for a record that already exists.
            handleVersioning(cloud, cloudName, imageFile,userNameVal);

        } else {
            imageFile = new ConsolidatedImage();
            imageFile.setFileInfected(isFileInfected);
            convertToConsolidatedImage(fileElement, regID, imageFile);
            imageFile.setPresent(true);
            imageFile.setSize(filesizeInKB);
        }
        User user = userDao.getUserByName(cloudId,userName);
        logger.debug("$$$$$$$$ updating storage for sync user$$$$$$"+user);
        // Only an existing overview is increased by this file's size. A newly created overview is
        // saved with 0.
        if(user!=null){
            UserSyncOverView userSyncOverView = user.getUserSyncOverView();
            logger.debug("$$$$$$$$ updating storage for sync user$$$$$$"+userSyncOverView);
            if(userSyncOverView!=null){
                 storageUtilized = userSyncOverView.getStorageUtilized();
                 storageUtilized= storageUtilized + filesizeInKB;
            }else{
                userSyncOverView = new UserSyncOverView();
            }
            userSyncOverView.setStorageUtilized(storageUtilized);
            userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId, userSyncOverView);
        }

        imageFile.setUserName(userName);
        //check if folder exists if it doesn't exists create new folders
        
        File fileObj = new File(fileElement.getFileCompletePath());
        
        ConsolidatedImage  folderPathExists = 
          consolidatedImageDao.getExistingConsolidatedImageDBRecordByDevicePathForFolder(cloudId, userNameVal, cloudName, fileObj.getParent(), fileObj.getName());
        logger.debug("..parent and name.."+fileObj.getParent() +"...."+fileObj.getName());
        // The walk below runs only when the file's immediate parent folder has no record. Each
        // missing ancestor gets its own folder record and a revision with the same status.
        if (folderPathExists == null) {
            String[] paths = fileElement.getFileCompletePath().split((File.separator.equals("\\"))? "\\\\" : "/");
            String currentPath = "";
            for (String path : paths) {
                if(StringUtils.isEmpty(currentPath)) {
                    currentPath = path;
                }else {
                    
                    folderPathExists =
                            consolidatedImageDao.getExistingConsolidatedImageDBRecordByDevicePathForFolder(cloudId, userNameVal, cloudName,
                        currentPath, path);
                    if (folderPathExists == null) {
                        ConsolidatedImage  consolidatedImage = new ConsolidatedImage();
                        // Folder records start as a copy of the file record. Only the folder flag,
                        // device path and name are then replaced.
                        BeanUtils.copyProperties(imageFile, consolidatedImage);
                        consolidatedImage.setFolder(true);
                        consolidatedImage.setDevicePath(currentPath);
                        consolidatedImage.setFileName(path);
                        consolidatedImageDao.saveToConsolidatedImageDB(cloud.getCloudId(), cloud.getCloudName(), consolidatedImage);
                        FileRevision fileRevisionval = new FileRevision();
                        convertConsolidatedImageToFileRevision(consolidatedImage, fileRevisionval);
                        fileRevisionval.setStatus(status);
                        fileRevisionval.setUserName(userName);
                        fileRevisionval.setGatewayName(fileElement.getGatewayName());
                        fileRevisionDao.saveRevision(cloud.getCloudId(), cloud.getCloudName(), fileRevisionval);

                    }
                    currentPath = currentPath +"/"+path;
                }
                logger.debug(".....pathhss are ...."+currentPath);
            }//end of for loop
        }//end of null checking for folder.
        
        
        consolidatedImageDao.saveToConsolidatedImageDB(cloud.getCloudId(), cloud.getCloudName(),
                imageFile);
        logger.debug(".......fileName......."+imageFile.getFileName());
        convertConsolidatedImageToFileRevision(imageFile, fileRevision);
        fileRevision.setStatus(status);
        fileRevision.setUserName(userName);
        fileRevision.setGatewayName(fileElement.getGatewayName());
        fileRevisionDao.saveRevision(cloud.getCloudId(), cloud.getCloudName(), fileRevision);
         
        // Paths inside a mini cloud are timestamped without a user.
        if (isPathInsideMC) {
            updateModifiedTimeStamp(cloudId, null, cloudName, fileElement.getFileCompletePath(),
                    currentTime);

        } else {
            updateModifiedTimeStamp(cloudId, userName, cloudName, fileElement.getFileCompletePath(),
                    currentTime);
        }
        // The result is "revisionId-imageId". It relies on both saves above having assigned ids.
        return fileRevision.getId().toString() + "-"
                + fileRevision.getConsolidatedImage().getId().toString();
    }

    
    /**
     * Deletes the oldest revision once the user's policy limit is exceeded and lowers the
     * reference counts of its chunks.
     */
    private void handleVersioning(Cloud cloud,String cloudName,ConsolidatedImage consolidatedImage,String userNameVal) {
        logger.debug(" inside delete revisions........");
        // A versioning value of 0 disables pruning entirely.
        if(cloud.getVersioningEnabled()==0) {
            return ;
        }
        int maxVersionsAllowed=0;
        int cloudId = cloud.getCloudId();
        User user = userDao.getUserByName(cloudId, userNameVal);
        
        if(user!=null && !StringUtils.isEmpty(user.getSyncPolicyName())) {
            SyncPolicy syncPolicy =userDao.getSyncPolicyByPolicyName(cloudId,user.getSyncPolicyName());
            if(syncPolicy!=null){
                maxVersionsAllowed = syncPolicy.getMaxVersions();
            }
        }
        
        // A value of 0 comes both from a policy set to 0 and from a missing user or policy. Both 0
        // and -1 skip pruning.
        if(maxVersionsAllowed==0  ||  maxVersionsAllowed==-1) {
            //unlimited versions allowed
            return;
        }
        
        long versionCount = fileRevisionDao.getCountOfVersionsForFile(cloudId, consolidatedImage.getId());
        
        // At most one revision is removed per call. For example, with a maximum of 5 and 6 stored
        // versions, only the oldest is deleted.
        if(versionCount<=maxVersionsAllowed) {
            return;
        }

        FileRevision fileRevision2 = fileRevisionDao.getFirstOldRevisionByRevisionNumber(cloudId,
                consolidatedImage.getId(),cloud.getVersioningEnabled());
        if (fileRevision2 != null) {
            logger.debug(" deleted revisions............");

            externalStorageBackupFileDao.deleteRevision(cloudId, cloudName, fileRevision2);

            // The backup file is fetched by the id of the revision just deleted, so that
            // revision's chunk list can have its reference counts lowered.
            BackupFile backupFile = externalStorageBackupFileDao.getSyncFile(cloudId,cloudName,userNameVal,fileRevision2.getId().toString());

            // Decrement the reference count of every chunk of the removed revision
            List<ChunkFile> chunkFiles = backupFile.getChunkFiles();
            for (ChunkFile chunkFile : chunkFiles) {
                ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(cloudId,chunkFile.getMd5());

                if (chunkDetail != null) {
                    try
                    {
                        // Concurrent writers can save the same chunk detail, so saving it may fail
                        // with an optimistic-lock error.
                        chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
                        externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetail);
                        logger.debug(" Chunk updated succcessfully ..........");
                    }
                    catch (OptimisticLockingFailureException e) 
                    {
                        int count =0;
                        int maxTries = registry.get(cloudId).getMaxRetryForChunkUpdate();
                        while(true)
                        {
                            try
                            {
                                logger.debug( " retry chunk update ..............."
                                        + chunkFile.getMd5() );
                                // Each retry re-reads the chunk detail, so the decrement applies
                                // to the latest count rather than the stale copy. The loop stops
                                // on the first successful save or once count reaches maxTries.
                                ChunkDetail chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd5(cloudId,chunkFile.getMd5());
                                chunkDetailObj.setRefCount(chunkDetailObj.getRefCount()-1);
                                logger.debug( chunkFile.getMd5() + " @@@@@@ ................ retry count "+ count);
                                externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetailObj);
                                break;
                            }catch (Exception ex){
                                logger.trace("" + ex);
                                logger.error(" ex ..." + ex.getMessage());
                                if(++count == maxTries) break;
                            }
                        }
                        logger.trace("" + e);
                        logger.error("Exception while handeling version " + e.getMessage());
                    }
                    
                }
            }
            
        }
    }
    
    private void handleVersioning(Cloud cloud, String cloudName,
            ConsolidatedImage imageFile) {
        
        
    }
    
    //old code
    public void handleVersioningOld(Cloud cloud, String cloudName,
            ConsolidatedImage imageFile) {

        if (cloud.getVersioningEnabled() == 0) {
            return;
        }
        FileRevision fileRevision2 = fileRevisionDao.getPresentRevisionByRevisionNumber(
                cloud.getCloudId(), cloud.getCloudName(), imageFile.getId(),cloud.getVersioningEnabled());
        if (fileRevision2 != null) {
            logger.debug(" deleted revisions............");

            deleteFileRevisionPermanently(cloud.getCloudId(),cloud.getCloudName(), new File(registry.get(cloud.getCloudId()).getPropertyFileValueZallaviaFolderBasePath(cloudName)
                    + "ZallaVia"
                    + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileRevision2.getfSPath()),
             fileRevision2);
        }

    }


}
