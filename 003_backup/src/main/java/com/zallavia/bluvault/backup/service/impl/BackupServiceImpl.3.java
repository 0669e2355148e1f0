package com.zallavia.bluvault.backup.service.impl;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.ChunkFileInfoElement;
import com.zallavia.paracloud.element.KeyValueElement;
import com.zallavia.paracloud.element.MailAttachmentElement;
import com.zallavia.paracloud.element.MailElement;
import com.zallavia.paracloud.util.FileTypeHelper;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class BackupServiceImpl implements BackupService {
	private BackUpImageDao backUpImageDao;
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	private BackupBatchDao backupBatchDao;
	Logger logger = LogManager.getLogger(BackupServiceImpl.class);

	@Autowired
	CloudConfigRegistry registry;

	private DeviceDao deviceDao;
	@Autowired
	private UserDao userDao;

	@Override
	public void checkAllowedRevisionsAndChange(int cloudId, String cloudName, BackUpImage backUpImage,
			int maxVersionsToKeep, Device device) {
		boolean readPreference = false;
		if (registry.get(cloudId).isReadPreferenceFromSecondary()) {
			readPreference = true;
		}

		List<BackUpImage> backUpImages = backUpImageDao.getVersions(cloudId, cloudName, backUpImage.getFileName(),
				backUpImage.getDevicePath(), device, readPreference);

		int currentNoOfVersions = backUpImages.size();
		logger.debug(
				"maxVersionsToKeep..................." + maxVersionsToKeep + "" + "current no of versions........"
						+ currentNoOfVersions);
		// A limit of 0 turns pruning off. Otherwise pruning starts only once the stored versions
		// already reach the limit, so that the caller can add one more.
		if (maxVersionsToKeep <= currentNoOfVersions && maxVersionsToKeep != 0) {
			// Removes entries from the end of the list returned by getVersions until the count
			// drops to maxVersionsToKeep - 1, leaving room for the incoming version. For example,
			// a limit of 3 with 5 stored versions deletes indexes 4, 3 and 2.
			while (currentNoOfVersions >= maxVersionsToKeep) {
				// The decrement sits inside the log argument and runs whatever the log level is.
				// Removing or editing this debug call changes which index is read on the next line
				// and stops the loop from ending.
				logger.debug(
						"deleting version..................." + (currentNoOfVersions = (currentNoOfVersions - 1)));
				BackUpImage toDeleteBackupImage = backUpImages.get(currentNoOfVersions);
				backUpImageDao.deleteRevision(cloudId, cloudName, toDeleteBackupImage);

			}
		}

	}

	@Override
	public long getStorageUtilizedAfterRevisionChange(int cloudId, String cloudName, BackUpImage backUpImage,
			int maxVersionsToKeep, Device device) {
		long storageUtilized = backUpImage.getSize();
		boolean readPreference = false;
		if (registry.get(cloudId).isReadPreferenceFromSecondary()) {
			readPreference = true;
		}

		List<BackUpImage> backUpImages = backUpImageDao.getVersions(cloudId, cloudName, backUpImage.getFileName(),
				backUpImage.getDevicePath(), device, readPreference);

		int currentNoOfVersions = backUpImages.size();
		logger.debug(
				"maxVersionsToKeep..................." + maxVersionsToKeep + "" + "current no of versions........"
						+ currentNoOfVersions);
		// Same pruning rule as checkAllowedRevisionsAndChange: a limit of 0 means keep everything,
		// otherwise trim down to maxVersionsToKeep - 1.
		if (maxVersionsToKeep <= currentNoOfVersions && maxVersionsToKeep != 0) {
			// This really deletes the revisions, not just estimates them. Each removed revision is
			// subtracted from the new image's size.
			while (currentNoOfVersions >= maxVersionsToKeep) {
				logger.debug(
						"deleting version..................." + (currentNoOfVersions - 1));
				BackUpImage toDeleteBackupImage = backUpImages.get(currentNoOfVersions - 1);
				backUpImageDao.deleteRevision(cloudId, cloudName, toDeleteBackupImage);
				currentNoOfVersions--;
				storageUtilized = storageUtilized - toDeleteBackupImage.getSize();

			}
		}

		// The result is the net change in storage and can be negative. For example, a new image of
		// size 10 that replaces revisions of size 4 and 6 gives 0. A new image of size 3 that
		// replaces one of size 8 gives -5.
		return storageUtilized;

	}

	@Override
	public List<KeyValueElement> getBackupImageForDedupifiedFiles(int cloudId, String cloudName, String userName,
			List<String> md5checksums) {
		return backUpImageDao.getBackupImageForDedupifiedFiles(cloudId, cloudName, userName, md5checksums);
	}

	@Override
	public long getStorageUsedByUser(int cloudId, String userName) {
		return backUpImageDao.getStorageUsedByUser(cloudId, userName);
	}

	@Override
	public void deleteBackupFiles(int cloudId, String cloudName, String userName, String backupId, String dedupedBkId) {
		// Each of the four deletes has its own try block, so one failure does not stop the others.
		// An id that is not a valid ObjectId throws here, is only logged, and the external-storage
		// deletes still run.
		try {
			backUpImageDao.deleteBackupFile(cloudId, cloudName, new ObjectId(backupId));
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}
		try {
			backUpImageDao.deleteBackupFile(cloudId, cloudName, new ObjectId(dedupedBkId));
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}

		try {
			// The external-storage delete takes the raw id strings, not ObjectIds, so it is
			// attempted even when the ObjectId parse above failed.
			externalStorageBackupFileDao.deleteBackupFile(cloudId, cloudName, userName, backupId);
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}
		try {
			externalStorageBackupFileDao.deleteBackupFile(cloudId, cloudName, userName, dedupedBkId);
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}

	}

	@Override
	public List<BackupElement> getChildrenForAgent(int cloudId, String cloudName, String folderPath, Device device,
			boolean isExternalStorage, String serverModifiedTime, boolean restoreDeletedFiles) {
		List<BackupElement> backupElements = new ArrayList<>();
		List<String> rwlist = backupBatchDao.getRWSampleFilesList(cloudId);
		List<BackUpImage> backUpImages;
		// Chooses one of four queries. A non-empty folder path lists that folder, otherwise the
		// device root is listed. A non-empty serverModifiedTime switches to the timestamp-based
		// query. At the device root with a timestamp, restoreDeletedFiles is not passed on.
		if (folderPath != null && !"".equals(folderPath)) {
			logger.debug("..inside folderpath..." + folderPath);

			if (!StringUtils.isEmpty(serverModifiedTime)) {

				backUpImages = backUpImageDao.getRestBackupFilesForGivenPathfromBackupImage(cloudId, cloudName,
						folderPath, device, isExternalStorage, serverModifiedTime, restoreDeletedFiles);
			} else {

				backUpImages = backUpImageDao.getChildrenByFolderForAgent(cloudId, cloudName, folderPath, device,
						isExternalStorage, restoreDeletedFiles);
			}
		} else {
			logger.debug("..inside device...");

			if (!StringUtils.isEmpty(serverModifiedTime)) {

				backUpImages = backUpImageDao.getBaseChildrenByDeviceandTimeStamp(cloudId, cloudName, device,
						serverModifiedTime);
			} else {

				backUpImages = backUpImageDao.getBaseChildrenByDevice(cloudId, cloudName, device, restoreDeletedFiles);
			}
		}

		if (backUpImages == null || backUpImages.isEmpty()) {

			logger.debug("NO FILES FOR PATH ...." + folderPath + " device UUID " + device.getDeviceUUID());

			// Callers get null, not an empty list, when nothing matches.
			return null;
		}

		logger.debug("backup images from DB: " + backUpImages.size());

		for (BackUpImage b : backUpImages) {

			if (b != null && b.getFileName() != null) {

				// Entries for which checkMd5 matches against the RW sample list are left out of
				// the result.
				boolean isFileSame = checkMd5(cloudId, b.getFileName(), rwlist);
				if (isFileSame) {
					logger.debug("md5/file name is same so skip the file...........");
					continue;

				}

			}

			if (b == null || !b.isFolder() && StringUtils.isEmpty(b.getGatewayName()) // old files are in pg cannot restore it
					&& StringUtils.isEmpty(b.getStoragePlace())) {
				logger.debug("old files are in pg cannot restore............");

			}

			BackupElement backupElement = new BackupElement();
			// Copies the matching bean properties first. The explicit setters below then overwrite
			// size, name, path, owner, chunks, thumbnail and id.
			BeanUtils.copyProperties(b, backupElement);
// if size is 0, calculate it from size in bytes
			if (!b.isFolder() && b.getSize() == 0 && b.getSizeInBytes() > 0) {

				// Rounds bytes up to whole KB. For example, 1500 bytes gives 2 and 1024 bytes
				// gives 1. This runs only when the stored size is 0 and there is a byte count, so
				// an existing non-zero size is kept.
				long filesizeInKB = (long) Math.ceil(b.getSizeInBytes() / 1024.0);
				if (filesizeInKB <= 0) {
					filesizeInKB = 1;
				}
				backupElement.setSize(filesizeInKB);

			}

			backupElement.setFileCompletePath(b.getDevicePath());
			String mailExt = "";
			// Non-folder entries with a subject are mail items. They get ".eml" appended so the
			// agent restores them as message files.
			if (!b.isFolder() && !StringUtils.isEmpty(b.getSubject())) {
				mailExt = ".eml";
			}
			backupElement.setFileName(b.getFileName() + mailExt);

			backupElement.setFileUserOwner(b.getUserName());
			List<ChunkFileInfoElement> chunks = new ArrayList<>();
			// The agent listing always sends an empty chunk list. getBackupElementsFromBackupImg
			// copies the real chunks instead.
			backupElement.setChunkFiles(new ArrayList<>());
			backupElement.getChunkFiles().addAll(chunks);
			// get thumbnail path for image and video files
			String extension = FilenameUtils.getExtension(b.getFileName());
			if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
				// Thumbnail path has the form "/t/backup" + separator + deviceUUID + separator +
				// fSPath, and is set only for image or video extensions.
				backupElement.setThumbnailPath("/t/backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ b.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + b.getfSPath());
			}
			backupElement.setBackupId(b.getId().toString());

			
			backupElement.setGatewayName(b.getGatewayName());
			backupElements.add(backupElement);
			logger.debug("Backup elements size:" + backupElements.size());
		}

		logger.debug("Backup elements size:" + backupElements.size());

		return backupElements;
	}

	/**
	 * Returns the MD5 digest as 32 lowercase hex characters. The string is hashed as UTF-8 bytes
	 * by DigestUtils.
	 */
	public static String generateMD5OfString(String convertTo) {

		return new String(Hex.encodeHex(DigestUtils.md5(convertTo)));
	}

	@Override
	public List<ChunkFile> getChunkFileNamesForId(int cloudId, String cloudName, String userName, String backupId) {

		return backUpImageDao.getChunkFileNamesForId(cloudId, cloudName, userName, backupId);
	}

	@Override
	public Device getDeviceById(int cloudId, ObjectId deviceId) {

		return deviceDao.getDeviceById(cloudId, deviceId);
	}

	@Override
	public List<BackupElement> getChildrenForContainer(int cloudId, String cloudName, ObjectId deviceId,
			String containerName) {
		logger.debug("List<BackupElement> getChildrenForContainer > BEGIN > containerName " + containerName);

		Device device = deviceDao.getDeviceById(cloudId, deviceId);

		List<BackUpImage> backUpImages = backUpImageDao.getContainerChildren(cloudId, containerName, device);

		List<BackupElement> backupElements = getBackupElementsFromBackupImg(cloudId, backUpImages);
		logger.debug("List<BackupElement> getChildrenForContainer > BEFORE RETURN > backupElements.size() "
				+ backupElements.size());

		return backupElements;
	}

	/**
	 * Shared by the container listing. It applies the same skip and KB rules as
	 * getChildrenForAgent but adds no ".eml" suffix, and it copies each chunk file into a
	 * ChunkFileInfoElement.
	 */
	private List<BackupElement> getBackupElementsFromBackupImg(int cloudId, List<BackUpImage> backUpImages) {
		List<BackupElement> backupElements = new ArrayList<>();
		List<String> rwlist = backupBatchDao.getRWSampleFilesList(cloudId);
		for (BackUpImage b : backUpImages) {

			if (b != null && b.getFileName() != null) {

				boolean isFileSame = checkMd5(cloudId, b.getFileName(), rwlist);
				if (isFileSame) {
					logger.debug("md5/file name is same so skip the file...........");
					continue;

				}

			}
			BackupElement backupElement = new BackupElement();
			BeanUtils.copyProperties(b, backupElement);
// if size is 0, calculate it from size in bytes
			if (!b.isFolder() && b.getSize() == 0 && b.getSizeInBytes() > 0) {

				long filesizeInKB = (long) Math.ceil(b.getSizeInBytes() / 1024.0);
				if (filesizeInKB <= 0) {
					filesizeInKB = 1;
				}
				backupElement.setSize(filesizeInKB);

			}
			backupElement.setFileCompletePath(b.getDevicePath());
			backupElement.setFileName(b.getFileName());
			backupElement.setFileUserOwner(b.getUserName());
			List<ChunkFileInfoElement> chunks = new ArrayList<>();
			for (ChunkFile chunkFile : b.getChunkFiles()) {
				ChunkFileInfoElement file = new ChunkFileInfoElement();

				BeanUtils.copyProperties(chunkFile, file);
				chunks.add(file);

			}

			backupElement.setChunkFiles(new ArrayList<>());
			backupElement.getChunkFiles().addAll(chunks);

			// get thumbnail path for image and video files
			String extension = FilenameUtils.getExtension(b.getFileName());
			if (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension)) {
				backupElement.setThumbnailPath("/t/backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ b.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + b.getfSPath());
			}
			backupElement.setBackupId(b.getId().toString());
			backupElements.add(backupElement);

		}
		return backupElements;
	}

	private List<MailElement> getMailElementsFromBackupImg(List<BackUpImage> backUpImages) {
		List<MailElement> backupElements = new ArrayList<>();

		for (BackUpImage b : backUpImages) {

			MailElement mailElement = new MailElement();
			BeanUtils.copyProperties(b, mailElement);
			String body = "";
			try {

				if (!StringUtils.isEmpty(b.getBodyContent())) {

					// Keeps only the first 10 characters as a preview. Shorter bodies are kept
					// whole.
					body = b.getBodyContent().substring(0, Math.min(10, b.getBodyContent().length()));

				}
			} catch (Exception e) {
				logger.error("..unable to get first 10 char...");

			}

			mailElement.setBodyContent(body);
			mailElement.setBackupId(b.getId().toString());
			mailElement.setDeviceUUID(b.getDeviceUUID());
			mailElement.setHasAttachments(b.isHasAttachments());
			List<MailAttachmentElement> listAttached = new ArrayList<MailAttachmentElement>();

			// Attachments are always sent as an empty list, even when hasAttachments is true.
			if (mailElement.isHasAttachments()) {

			}

			mailElement.setAttachments(listAttached);

			try {

				if (b.getSentDate() != null) {
					// A new formatter is made per item because SimpleDateFormat is not
					// thread-safe. Mail sent today shows only "HH:mm", older mail shows
					// "MM/dd/yyyy". Both use the server's default time zone.
					SimpleDateFormat df2 = new SimpleDateFormat("MM/dd/yyyy");
					if (DateUtils.isSameDay(new Date(), b.getSentDate())) {

						df2 = new SimpleDateFormat("HH:mm");
					}
					mailElement.setSentDate(df2.format(b.getSentDate()));
				}
			} catch (Exception e) {
				logger.error("...trying to set date..." + String.valueOf(b.getSentDate()));
			}

			backupElements.add(mailElement);

		}
		return backupElements;

	}

	@Override
	public List<BackupActivityHistoryElement> getAllBackupBatchForDeviceWthPagination(int cloudId, String cloudName,
			String userName, String deviceUUID, int pageNo) {
		List<BackupBatch> backupBatchList = backupBatchDao.getAllBackupBatchForDeviceWithPagination(cloudId, cloudName,
				userName, deviceUUID, pageNo);
		return getBackupBatchElements(cloudId, backupBatchList);
	}

	@Override
	public List<BackupActivityHistoryElement> getAllCPBackupBatchForDeviceWthPagination(int cloudId, String productType,
			int pageNo) {
		List<BackupBatch> backupBatchList = backupBatchDao.getAllCPBackupBatchForDeviceWithPagination(cloudId,
				productType, pageNo);
		return getCPBackupBatchElements(cloudId, backupBatchList);
	}

	@Override
	public List<BackupActivityHistoryElement> getAllBackupBatchWthPagination(Cloud cloud, String cloudName, int pageNo,
			ReportQueryElement reportQueryElement, boolean isPagination) {
		List<BackupBatch> backupBatchList = new ArrayList<>();
		long startDate = 0;
		long endDate = 0;
		List<String> userNames = new ArrayList<>();
		// The date filter applies only when both dates are given. Otherwise both stay 0, which is
		// passed on as the unfiltered range.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(reportQueryElement.getStartDate())
				&& org.apache.commons.lang3.StringUtils.isNotEmpty(reportQueryElement.getEndDate())) {
			startDate = getStartOfDay(reportQueryElement.getStartDate());
			endDate = getEndOfDay(reportQueryElement.getEndDate());
		}

		// When policy names are given but no users match them, the result is an empty list, not
		// every batch. A null user list is passed only when no policy filter was asked for.
		if (!CollectionUtils.isEmpty(reportQueryElement.getPolicyNames())) {
			String productType = "backup";
			List<User> userList = userDao.getAllUsersByPolicyNames(cloud.getCloudId(), reportQueryElement.getPolicyNames(),
					productType);
			if (!CollectionUtils.isEmpty(userList)) {
				userNames = userList.stream().filter(existingUser -> Objects.nonNull(existingUser.getUserName()))
						.map(existingUser -> existingUser.getUserName()).collect(Collectors.toList());
				backupBatchList.addAll(backupBatchDao.getAllBackupBatchWithPagination(cloud.getCloudId(), cloudName,
						userNames, pageNo, reportQueryElement.getReason(), isPagination, startDate, endDate));
			}
		} else {
			backupBatchList = backupBatchDao.getAllBackupBatchWithPagination(cloud.getCloudId(), cloudName,
					null, pageNo, reportQueryElement.getReason(), isPagination, startDate, endDate);
		}

		return getBackupBatchElementsForIncompleteBkp(backupBatchList);

	}

	/**
	 * Counts by fetching with pagination off, so the size is the total number of matches, not one
	 * page.
	 */
	@Override
	public int getCountAllBackupBatchWthPagination(Cloud cloud, String cloudName, int pageNo,
			ReportQueryElement reportQueryElement) {
		List<BackupBatch> backupBatchList = new ArrayList<>();
		long startDate = 0;
		long endDate = 0;
		List<String> userNames = new ArrayList<>();
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(reportQueryElement.getStartDate())
				&& org.apache.commons.lang3.StringUtils.isNotEmpty(reportQueryElement.getEndDate())) {
			startDate = getStartOfDay(reportQueryElement.getStartDate());
			endDate = getEndOfDay(reportQueryElement.getEndDate());
		}

		if (!CollectionUtils.isEmpty(reportQueryElement.getPolicyNames())) {
			String productType = "backup";
			List<User> userList = userDao.getAllUsersByPolicyNames(cloud.getCloudId(), reportQueryElement.getPolicyNames(),
					productType);
			if (!CollectionUtils.isEmpty(userList)) {
				userNames = userList.stream().filter(existingUser -> Objects.nonNull(existingUser.getUserName()))
						.map(existingUser -> existingUser.getUserName()).collect(Collectors.toList());
				// Pagination is forced off here so the count covers all pages.
				backupBatchList.addAll(backupBatchDao.getAllBackupBatchWithPagination(cloud.getCloudId(), cloudName,
						userNames, pageNo, reportQueryElement.getReason(), false, startDate, endDate));
			}
		} else {
			backupBatchList = backupBatchDao.getAllBackupBatchWithPagination(cloud.getCloudId(), cloudName,
					 null, pageNo, reportQueryElement.getReason(), false, startDate, endDate);
		}

		return backupBatchList.size();

	}

	/**
	 * Same filtering as getAllBackupBatchWthPagination, but it returns the raw batches with
	 * pagination forced off.
	 */
	@Override
	public List<BackupBatch> getAllBackupBatchWthoutPagination(Cloud cloud, String cloudName, int pageNo,
			ReportQueryElement reportQueryElement) {
		List<BackupBatch> backupBatchList = new ArrayList<>();
		long startDate = 0;
		long endDate = 0;
		List<String> userNames = new ArrayList<>();
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(reportQueryElement.getStartDate())
				&& org.apache.commons.lang3.StringUtils.isNotEmpty(reportQueryElement.getEndDate())) {
			startDate = getStartOfDay(reportQueryElement.getStartDate());
			endDate = getEndOfDay(reportQueryElement.getEndDate());
		}

		if (!CollectionUtils.isEmpty(reportQueryElement.getPolicyNames())) {
			String productType = "backup";
			List<User> userList = userDao.getAllUsersByPolicyNames(cloud.getCloudId(), reportQueryElement.getPolicyNames(),
					productType);
			if (!CollectionUtils.isEmpty(userList)) {
				userNames = userList.stream().filter(existingUser -> Objects.nonNull(existingUser.getUserName()))
						.map(existingUser -> existingUser.getUserName()).collect(Collectors.toList());
				backupBatchList.addAll(backupBatchDao.getAllBackupBatchWithPagination(cloud.getCloudId(), cloudName,userNames,
						pageNo, reportQueryElement.getReason(), false, startDate, endDate));
			}
		} else {
			backupBatchList = backupBatchDao.getAllBackupBatchWithPagination(cloud.getCloudId(), cloudName, null,
					pageNo, reportQueryElement.getReason(), false, startDate, endDate);
		}

		return backupBatchList;

	}

	/**
	 * True when any entry's name equals "OneDrive Backup Enabled" exactly, which is
	 * case-sensitive. An empty list gives false.
	 */
	private static boolean isODBBackupEnabled(List<CloudCustomisableDetails> list) {
		boolean isODBUserLevelAcctEnabled = false;
		for (CloudCustomisableDetails customisableDetails : list) {
			if ("OneDrive Backup Enabled".equals(customisableDetails.getName())) {
				isODBUserLevelAcctEnabled = true;
				break;
			}
		}
		return isODBUserLevelAcctEnabled;

	}

}
