package com.zallavia.rf.delegate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zallavia.bluvault.backup.exception.ResourceFunnelException;
import com.zallavia.bluvault.sync.element.SyncFileElement;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.helper.SearchIndexHelper;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.util.DiskSpaceHelper;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.paracloud.util.PathGenerator;
import com.zallavia.paracloud.util.ThumbnailHelper;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.dao.SyncFileDao;
import com.zallavia.rf.to.UploadStatusAndIndexTO;

/**
 * Stores what devices upload over REST into the synced files: the content under the cloud's synced
 * files folder at its MD5 path ("ZallaVia/9e/10/9e10..."), its sync record (BackUpImage) with any
 * missing parent folders, and its search index entry. An upload over a file that changed on the
 * server after the device's last crawl is stored under a conflict name instead. Also records sync
 * entries for files stored elsewhere (BluKrypt) and keeps their chunk lists.
 */
@Service
public class UploadService {

	private static final Logger logger = LogManager.getLogger(UploadService.class);

	/** The folder everything synced stands in; the mini clouds are folders in it. */
	private static final String ROOT_FOLDER = "ZallaVia";

	private static final String SEPARATOR = GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

	/** The mini cloud id that stands for the user's own space. */
	private static final String USER_SPACE_ID = "0";

	/** Characters a file name may not hold. */
	private static final char[] INVALID_NAME_CHARACTERS = { '/', '*', '"', ':', '<', '>' };

	/** What the portal entry returns for a name it refuses. */
	private static final String SPECIAL_CHARACTERS = "SPECIAL_CHARACTERS";

	/** The MD5 text sync records without content (folders) hold. */
	private static final String NO_MD5 = "null";

	private static final String WINDOWS_OS = "win";

	private static final String CONFLICT_DATE_FORMAT = "yyyy-MM-dd HH-mm-ss";

	@Autowired
	private CloudConfigRegistry registry;

	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	@Autowired
	private SyncFileDao syncFileDao;

	@Autowired
	private UserDao userDao;

	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	@Autowired
	private ResourceSyncService resourceSyncService;

	/**
	 * Stores a file (from the stream) or a folder (no stream) the device uploads. The element's
	 * path is the folder it goes into ("ZallaVia\docs" from Windows devices, "ZallaVia/docs" from
	 * others); a path in a mini cloud ("ZallaVia/&lt;name&gt;/...") stores it in the mini cloud, and a
	 * mini cloud id other than "0" requires such a path. The declared size must fit in the bytes
	 * the cloud may still use. The result holds the search index entry of the stored entry (none
	 * when nothing changed) and, when the file was stored under a conflict name, that name.
	 */
	public UploadStatusAndIndexTO uploadFile(int cloudId, String cloudName, Cloud cloud, InputStream inputStream,
			FileElement fileElement, long cloudSizeAllowedInBytes, String miniCloudId, Device device) {
		if (device == null) {
			throw new ResourceFunnelException("Device not found", 400);
		}
		String fileName = fileElement.getFileName();
		checkFileName(fileName);
		if (StringUtils.isBlank(fileElement.getFileCompletePath())) {
			throw new ResourceFunnelException("No file path given", 400);
		}
		boolean isAndroid = device.getOsType() == null || !device.getOsType().toLowerCase().contains(WINDOWS_OS);
		String devicePath = StringUtils.removeEnd(
				PathConversionHelper.getServerCompatiblePath(fileElement.getFileCompletePath(), isAndroid), SEPARATOR);
		fileElement.setFileCompletePath(devicePath);

		MiniCloud miniCloud = getMiniCloudOfPath(cloudId, devicePath);
		if (!StringUtils.isEmpty(miniCloudId) && !USER_SPACE_ID.equals(miniCloudId) && miniCloud == null) {
			throw new ResourceFunnelException("The path lies in no mini cloud", 400);
		}
		Target target = new Target(cloudId, cloudName, devicePath, device, miniCloud);
		if (miniCloud == null) {
			target.user = userDao.getUserByName(cloudId, device.getUserName());
			if (ROOT_FOLDER.equalsIgnoreCase(devicePath) && syncFileDao.getMiniCloudByName(cloudId, fileName) != null) {
				throw new ResourceFunnelException("The name is that of a mini cloud", 409);
			}
		} else if (!miniCloud.isAllowUpload()) {
			throw new ResourceFunnelException("Uploads to the mini cloud are not allowed", 405);
		}

		BackUpImage existing = target.find(fileName);
		if (fileElement.isFolder()) {
			return uploadFolder(target, fileElement, existing);
		}
		return uploadContent(target, inputStream, fileElement, existing, cloudSizeAllowedInBytes);
	}

	/**
	 * Records a file stored elsewhere (BluKrypt) as a sync entry of the user the element names,
	 * through the portal's sync entry; a path in a mini cloud, or a mini cloud id other than 0,
	 * records it in the mini cloud. Returns the revision id ("revisionId-imageId").
	 */
	public String insertSyncEntryForFile(int cloudId, String cloudName, Cloud cloud, SyncFileElement syncFileElement,
			long cloudSizeAllowedInBytes, int miniCloudId, String deviceUUID) throws Exception {
		checkFileName(syncFileElement.getFileName());
		if (StringUtils.isBlank(syncFileElement.getFileCompletePath())) {
			throw new ResourceFunnelException("No file path given", 400);
		}
		if (!DiskSpaceHelper.isEnoughSpaceAvailable(cloudName, parseSize(syncFileElement.getSize()),
				cloudSizeAllowedInBytes)) {
			throw new ResourceFunnelException("Enough space not available", 507);
		}
		FileElement fileElement = new FileElement();
		BeanUtils.copyProperties(syncFileElement, fileElement);
		boolean isPathInsideMiniCloud = miniCloudId != 0
				|| getMiniCloudOfPath(cloudId, StringUtils.removeEnd(fileElement.getFileCompletePath(), SEPARATOR)) != null;
		String revisionId = resourceSyncService.insertSyncEntryForFileUsingPortal(cloudId, cloudName, cloud, fileElement,
				syncFileElement.getUserName(), isPathInsideMiniCloud, deviceUUID, false);
		if (SPECIAL_CHARACTERS.equals(revisionId)) {
			throw new ResourceFunnelException("Invalid file name", 406);
		}
		return revisionId;
	}

	/** Keeps the chunk list of a synced file (its id is that of the sync revision) for the user. */
	public void saveSyncFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile) {
		if (backupFile.getUploadedTimestamp() <= 0) {
			backupFile.setUploadedTimestamp(System.currentTimeMillis());
		}
		externalStorageBackupFileDao.saveSyncFileInfo(cloudId, cloudName, userName, backupFile);
	}

	/** The chunk list of the synced file with that revision id, or null when none is kept. */
	public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id) {
		if (StringUtils.isBlank(id)) {
			throw new BaseException("No sync revision id given", 400);
		}
		return externalStorageBackupFileDao.getSyncFile(cloudId, cloudName, userName, id);
	}

	/** Creates the folder, unless it exists; a file of the same name refuses it. */
	private UploadStatusAndIndexTO uploadFolder(Target target, FileElement fileElement, BackUpImage existing) {
		UploadStatusAndIndexTO result = new UploadStatusAndIndexTO();
		if (existing != null && existing.isPresent()) {
			if (existing.isFolder()) {
				return result;
			}
			throw new ResourceFunnelException("A file of that name exists", 409);
		}
		BackUpImage folder = existing != null ? existing : new BackUpImage();
		target.fillFolder(folder, target.devicePath, fileElement.getFileName());
		folder.setLastClientModifiedTime(fileElement.getLastModifiedTimestamp());
		target.save(folder);
		result.setSearchIndex(searchIndexOf(target, folder));
		return result;
	}

	/**
	 * Writes the stream to a temporary file, checks its MD5, and stores it: unchanged content
	 * stores nothing; a name taken by a folder, or by a file changed on the server after the
	 * device's last crawl, gives a conflict name.
	 */
	private UploadStatusAndIndexTO uploadContent(Target target, InputStream inputStream, FileElement fileElement,
			BackUpImage existing, long cloudSizeAllowedInBytes) {
		if (inputStream == null) {
			throw new ResourceFunnelException("No file content given", 400);
		}
		if (!DiskSpaceHelper.isEnoughSpaceAvailable(target.cloudName, parseSize(fileElement.getSize()),
				cloudSizeAllowedInBytes)) {
			throw new ResourceFunnelException("Enough space not available", 507);
		}
		UploadStatusAndIndexTO result = new UploadStatusAndIndexTO();
		File uploadFolder = new File(registry.get(target.cloudId).getPropertyFileValueDefaultUploadPath(target.cloudName));
		File tempFile = new File(uploadFolder, UUID.randomUUID().toString() + ".upload");
		try {
			String md5 = writeToFile(inputStream, uploadFolder, tempFile);
			String expectedMd5 = fileElement.getMd5checksum();
			if (StringUtils.isNotEmpty(expectedMd5) && !expectedMd5.equalsIgnoreCase(md5)) {
				throw new ResourceFunnelException("File Upload Not Successful, due to MD5 mismatch", 500);
			}

			String storedName = fileElement.getFileName();
			BackUpImage image = existing;
			if (existing != null && existing.isPresent()) {
				if (!existing.isFolder() && md5.equalsIgnoreCase(existing.getMd5Checksum())) {
					logger.debug("unchanged upload of " + target.devicePath + SEPARATOR + storedName);
					return result;
				}
				if (existing.isFolder() || isChangedSinceCrawl(existing, fileElement, target.device)) {
					storedName = conflictName(target, storedName);
					image = target.find(storedName);
					result.setConflictFileName(storedName);
				}
			}
			String status = image != null && image.isPresent() ? CPHelperConstant.REVISION_STATUS.MODIFIED.toString()
					: CPHelperConstant.REVISION_STATUS.ADDED.toString();

			String fsPath = PathGenerator.getFsPath(md5);
			String relativePath = ROOT_FOLDER + SEPARATOR + fsPath;
			File storedFile = new File(
					registry.get(target.cloudId).getPropertyFileValueZallaviaFolderBasePath(target.cloudName)
							+ relativePath);
			long sizeInBytes = tempFile.length();
			if (storedFile.exists()) {
				// The same content is stored already (under another name).
				Files.delete(tempFile.toPath());
			} else {
				FileUtils.moveFile(tempFile, storedFile);
				ThumbnailHelper.createThumbnails(target.cloudName, storedFile.getPath(), relativePath,
						FilenameUtils.getExtension(storedName));
			}

			if (image == null) {
				image = new BackUpImage();
			}
			target.fill(image, target.devicePath, storedName, status);
			image.setFolder(false);
			image.setMd5Checksum(md5);
			image.setfSPath(fsPath);
			image.setSize((long) Math.ceil(sizeInBytes / 1024.0));
			image.setSizeInBytes(sizeInBytes);
			image.setLastClientModifiedTime(fileElement.getLastModifiedTimestamp());
			image.setGatewayName(fileElement.getGatewayName());
			target.save(image);
			result.setSearchIndex(searchIndexOf(target, image));
			return result;
		} catch (IOException e) {
			throw new ResourceFunnelException("File not stored: " + e.getMessage(), 500);
		} finally {
			FileUtils.deleteQuietly(tempFile);
		}
	}

	/**
	 * Whether another device (or the portal) changed the file after the device's last crawl, so
	 * the device did not know that version when it changed its own copy.
	 */
	private static boolean isChangedSinceCrawl(BackUpImage existing, FileElement fileElement, Device device) {
		return existing.getCrawlStartTimestamp() > fileElement.getCrawlTimestamp()
				&& !StringUtils.equals(existing.getDeviceUUID(), device.getDeviceUUID());
	}

	/** Writes the stream into the file and gives the MD5 (hex) of what was written. */
	private static String writeToFile(InputStream inputStream, File folder, File file) throws IOException {
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Upload folder not created: " + folder);
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			try (DigestInputStream in = new DigestInputStream(inputStream, digest)) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return Hex.encodeHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/**
	 * A free name for a conflicting copy: "report (conflict 2024-05-17 10-20-30).txt", then
	 * "report (conflict 2024-05-17 10-20-30) 2.txt" and on when that is taken.
	 */
	private static String conflictName(Target target, String fileName) {
		String extension = FilenameUtils.getExtension(fileName);
		String suffix = extension.isEmpty() ? "" : "." + extension;
		String base = FilenameUtils.removeExtension(fileName) + " (conflict "
				+ new SimpleDateFormat(CONFLICT_DATE_FORMAT).format(new Date()) + ")";
		String candidate = base + suffix;
		for (int i = 2; isTaken(target.find(candidate)); i++) {
			candidate = base + " " + i + suffix;
		}
		return candidate;
	}

	private static boolean isTaken(BackUpImage image) {
		return image != null && image.isPresent();
	}

	/** The mini cloud the path lies in ("ZallaVia/&lt;name&gt;/..."), or null. */
	private MiniCloud getMiniCloudOfPath(int cloudId, String devicePath) {
		if (devicePath == null) {
			return null;
		}
		String[] names = devicePath.split(SEPARATOR);
		if (names.length < 2 || !ROOT_FOLDER.equalsIgnoreCase(names[0])) {
			return null;
		}
		return syncFileDao.getMiniCloudByName(cloudId, names[1]);
	}

	private static void checkFileName(String fileName) {
		if (StringUtils.isBlank(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
			throw new ResourceFunnelException("Invalid file name", 400);
		}
		if (StringUtils.containsAny(fileName, INVALID_NAME_CHARACTERS)) {
			throw new ResourceFunnelException("Invalid file name", 406);
		}
	}

	/** A size in bytes as the client sends it; none or a malformed one counts as 0. */
	private static long parseSize(String size) {
		if (StringUtils.isBlank(size)) {
			return 0L;
		}
		try {
			return (long) Double.parseDouble(size.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	private static SearchIndex searchIndexOf(Target target, BackUpImage image) {
		List<SearchIndex> searchIndexs = new ArrayList<SearchIndex>(
				SearchIndexHelper.addorUpdateIndex(target.cloudId, target.cloudName, image));
		return searchIndexs.isEmpty() ? null : searchIndexs.get(0);
	}

	/**
	 * Where an upload goes: a folder of the device's user's own space (looked up with the user's
	 * name), or of a mini cloud (looked up with the mini cloud, whoever wrote the records).
	 */
	private final class Target {

		private final int cloudId;
		private final String cloudName;
		private final String devicePath;
		private final Device device;
		private final MiniCloud miniCloud;
		private User user;
		private final long time = System.currentTimeMillis();

		private Target(int cloudId, String cloudName, String devicePath, Device device, MiniCloud miniCloud) {
			this.cloudId = cloudId;
			this.cloudName = cloudName;
			this.devicePath = devicePath;
			this.device = device;
			this.miniCloud = miniCloud;
		}

		/** The user name records are looked up with: none in a mini cloud. */
		private String scopeUserName() {
			return miniCloud == null ? device.getUserName() : "";
		}

		/** The latest record of the name in the upload's folder, or null. */
		private BackUpImage find(String fileName) {
			return syncBackUpImageDAO.getBackUpImageDBRecordByDevicePathWithoutRegex(cloudId, scopeUserName(),
					cloudName, devicePath, fileName, user, miniCloud);
		}

		/** Sets what every record written by this upload holds. */
		private void fill(BackUpImage image, String path, String fileName, String status) {
			image.setDevicePath(path);
			image.setFileName(fileName);
			image.setStatus(status);
			image.setPresent(true);
			image.setSync(true);
			image.setMiniCloud(false);
			image.setUserName(device.getUserName());
			image.setDeviceUUID(device.getDeviceUUID());
			image.setCrawlStartTimestamp(time);
			image.setLastServerModifiedTime(time);
		}

		/** Sets what a folder record written by this upload holds; a deleted one becomes present again. */
		private void fillFolder(BackUpImage folder, String path, String fileName) {
			fill(folder, path, fileName, CPHelperConstant.REVISION_STATUS.ADDED.toString());
			folder.setFolder(true);
			folder.setMd5Checksum(NO_MD5);
			folder.setfSPath(null);
			folder.setSize(0L);
			folder.setSizeInBytes(0L);
		}

		/**
		 * Saves the record after creating (or restoring) the missing folders above it, then marks
		 * the folders above it modified.
		 */
		private void save(BackUpImage image) {
			createMissingParents();
			syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, image, user, miniCloud);
			resourceSyncService.updateModifiedTimeStamp(cloudId, miniCloud == null ? device.getUserName() : null,
					cloudName, devicePath, time, user, miniCloud);
		}

		/** Creates the folders of the path that have no record, and restores deleted ones. */
		private void createMissingParents() {
			String[] names = devicePath.split(SEPARATOR);
			// The root folder, and a mini cloud's own folder, are not the user's to create.
			int first = miniCloud == null ? 1 : 2;
			StringBuilder parentPath = new StringBuilder(names[0]);
			for (int i = 1; i < names.length; i++) {
				String name = names[i];
				if (name.isEmpty()) {
					continue;
				}
				if (i >= first) {
					BackUpImage folder = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolderLatest(
							cloudId, scopeUserName(), cloudName, parentPath.toString(), name, user, miniCloud);
					if (folder == null || !folder.isPresent()) {
						BackUpImage parent = folder == null ? new BackUpImage() : folder;
						fillFolder(parent, parentPath.toString(), name);
						syncBackUpImageDAO.saveToBackUpImageDB(cloudId, cloudName, parent, user, miniCloud);
					}
				}
				parentPath.append(SEPARATOR).append(name);
			}
		}
	}
}
