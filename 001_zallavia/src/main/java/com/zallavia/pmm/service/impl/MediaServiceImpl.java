/*
 * Manages a cloud's media files by keeping database records from MediaImageDao and the files under
 * the configured media and thumbnail folders in step. Uploads, renames and deletes each look up
 * the record by file name, build the on-disk path as media base, media type, file-system path and
 * file name, save or remove the record, and then move, rename or delete the file and its PNG
 * thumbnail. Validation tells a client which of its proposed uploads already exist with the same
 * MD5 checksum. WebDAV is switched and queried by running host shell scripts through sudo.
 * Per-cloud folders and script locations come from the shared CloudConfigRegistry, looked up by
 * cloud id.
 */
package com.zallavia.pmm.service.impl;

import com.zallavia.helper.constant.GeneralHelperConstant;
import org.springframework.stereotype.Service;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.MediaElement;
import com.zallavia.paracloud.element.MediaListElement;
import com.zallavia.paracloud.element.MediaValidationElement;
import com.zallavia.paracloud.element.response.MediaListResponseElement;
import com.zallavia.paracloud.util.FileTypeHelper;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.paracloud.util.PathGenerator;
import com.zallavia.paracloud.util.ThumbnailHelper;
import com.zallavia.pcbd.dao.MediaImageDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MediaImage;
import com.zallavia.pmm.exception.ParacloudMediaException;
import com.zallavia.pmm.service.MediaService;
import com.zallavia.pmm.util.MediaObjectUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Service
public class MediaServiceImpl implements MediaService {

	private Logger logger = LogManager.getLogger(MediaServiceImpl.class);

	/**
	 * Matched as a substring against the lower-cased device OS type, so any OS type containing
	 * "win" counts as non-Android.
	 */
	private static final String WINDOWS_OS = "win";

	/**
	 * Per-cloud configuration keyed by cloud id; every path and script location below is read from
	 * it on each call.
	 */
	@Autowired
	CloudConfigRegistry registry;

	private MediaImageDao mediaImageDao;

	@Autowired
	public void setMediaImageDao(MediaImageDao mediaImageDao) {
		this.mediaImageDao = mediaImageDao;
	}

	@Override
	public MediaImage readFromMediaTable(int cloudId, String cloudName, String fileName) {
		return mediaImageDao.getMediaImageForFile(cloudId, cloudName, fileName);
	}

	@Override
	public void saveToDatabase(int cloudId, String cloudName, MediaImage mediaImage) {
		mediaImageDao.saveImage(cloudId, cloudName, mediaImage);
	}

	@Override
	public MediaListResponseElement validateMediaFiles(int cloudId, String cloudName, String deviceRegid,
			MediaValidationElement mediaSyncListElement, boolean completeMediaIntegrity, Device device) {
		// Any device whose OS type is set but does not contain "win" is treated as Android, which
		// leaves client paths unconverted in getFilesNotToUpload.
		boolean isAndroidDevice = true;
		// Get Device Information

		if (device == null) {
			throw new ParacloudMediaException("Device  not found ", 500);
		}

		String deviceOperatingSystem = device.getOsType();

		// A device with no OS type is rejected with a 500 rather than defaulting to Android.
		if (deviceOperatingSystem != null) {
			deviceOperatingSystem = deviceOperatingSystem.toLowerCase();

			if (deviceOperatingSystem.toLowerCase().contains(WINDOWS_OS)) {
				isAndroidDevice = false;
			}

			List<MediaElement> newFileElements = mediaSyncListElement.getFilesToAddList().getMediaFileElementList();

			// Only the files-to-add list is consulted; the response carries just the subset
			// already stored with a matching checksum.
			List<MediaImage> filesNotToUpload = getFilesNotToUpload(cloudId, cloudName, isAndroidDevice,
					newFileElements);

			// Convert List <MedaImage > to List<MediaElements>
			List<MediaElement> fileNotToUploadMediaElements = MediaObjectUtils
					.convertMediaImageListToMediaElementList(filesNotToUpload);

			// Creates return object and populates it .

			MediaListResponseElement mediaListResponseElement = new MediaListResponseElement();

			MediaListElement fileListElement = new MediaListElement();

			fileListElement.setMediaFileElementList(fileNotToUploadMediaElements);

			mediaListResponseElement.setFilesNotToAddList(fileListElement);
			return mediaListResponseElement;
		} else {
			throw new ParacloudMediaException("Exception as dao record is null", 500);
		}
	}

	/**
	 * Checks whether the file is to be uploaded or not . This function returns
	 * the list of file object which is to be ignored. <p>
	 * Conditions for File Upload to be ignored . <p>
	 * <b>1) Same File Name and Md5 check sum is found from DB. <p>
	 * 
	 * @param cloudId
	 * @param cloudName
	 * @param isAndroidDevice
	 * @param newFileElements
	 *            *
	 */
	private List<MediaImage> getFilesNotToUpload(int cloudId, String cloudName, boolean isAndroidDevice,
			List<MediaElement> newFileElements) {

		// Both collections are keyed by client file name; if the client sends the same name twice,
		// the later checksum overwrites the earlier one in the map.
		List<String> fileNameList = new ArrayList<String>();
		// HashMap containing the md5chacksum of file sent by the client for
		// uploding.
		HashMap<String, String> md5FileNameMap = new HashMap<String, String>();

		for (MediaElement mediaElement : newFileElements) {
			fileNameList.add(mediaElement.getFileName());
			md5FileNameMap.put(mediaElement.getFileName(), mediaElement.getMd5checksum());
		}

		// The DAO narrows the check to records whose names are in the upload list, so the loop
		// below only has to compare checksums.
		List<MediaImage> mediaImages = mediaImageDao.getFilesAlreadyPresentFromUploadList(cloudId, cloudName,
				fileNameList);
		List<MediaImage> duplicateMediaImages = new ArrayList<MediaImage>();
		for (MediaImage mediaImage : mediaImages) {
			String md5 = md5FileNameMap.get(mediaImage.getFileName());
			// A same-named record with a different or missing checksum is left out, so the client
			// will upload it; uploadMediaFile then gives it a new "(n)" name.
			if (md5 != null && md5.equals(mediaImage.getMd5Checksum())) {
				// Non-Android (Windows) clients get their stored client path converted by
				// PathConversionHelper before it is returned to them.
				if (!isAndroidDevice) {
					mediaImage.setClientFilePath(
							PathConversionHelper.getServerCompatiblePath(mediaImage.getClientFilePath(), false));
				}
				duplicateMediaImages.add(mediaImage);
			}
		}

		return duplicateMediaImages;

	}

	@Override
	public int changeWebDAVStatus(int cloudId, String cloudName, String userName, String password, String status) {
		String scriptBinDirectory = registry.get(cloudId).getPropertyFileValueScriptsBinDir();
		// The status is appended straight after "/wedav", so "enable" runs ".../wedavenable.sh"
		// and "disable" runs ".../wedavdisable.sh".
		scriptBinDirectory = scriptBinDirectory + "/wedav";
		// Any other status value runs nothing and falls through to return 0.
		if ("enable".equals(status) || "disable".equals(status)) {
			ProcessBuilder probuilder;
			if ("disable".equals(status)) {
				// Disabling WebDav
				probuilder = new ProcessBuilder("sudo", scriptBinDirectory + status + ".sh", cloudName);
			} else {
				// Enabling WebDAV
				probuilder = new ProcessBuilder("sudo", scriptBinDirectory + status + ".sh", cloudName, userName,
						password);
			}
			try {
				Process p = probuilder.start();
				StringWriter writer = new StringWriter();
				// Standard output is read in full before waiting for the exit code, and is only
				// logged at debug level.
				IOUtils.copy(p.getInputStream(), writer, "UTF-8");
				String processLog = writer.toString();
				IOUtils.closeQuietly(p.getInputStream());
				logger.debug(processLog);
				if (p.waitFor() != 0) {
					// The same writer is reused, so the exception message holds the earlier
					// standard output followed by standard error.
					IOUtils.copy(p.getErrorStream(), writer, "UTF-8");
					String error = writer.toString();
					IOUtils.closeQuietly(p.getErrorStream());
					throw new BaseException("Error in return of p.waitFor()" + error, 0);
				}

			} catch (Exception exp) {
				logger.debug("changeWebDAVStatus : ", exp);
				// Every failure, whether start, I/O or a non-zero exit, is reported as 1; success
				// and unrecognised statuses both return 0.
				return 1;
			}

		}
		return 0;
	}

	@Override
	public boolean getWebDAVStatus(int cloudId, String cloudName) {
		// Asked of the host as the switch is made: its status script prints "enabled" when WebDAV is on.
		ProcessBuilder probuilder = new ProcessBuilder("sudo",
				registry.get(cloudId).getPropertyFileValueScriptsBinDir() + "/wedavstatus.sh", cloudName);
		try {
			Process p = probuilder.start();
			String status = IOUtils.toString(p.getInputStream(), "UTF-8").trim();
			// A non-zero exit or any output other than "enabled" after trimming is reported as
			// disabled, and so is any exception.
			return p.waitFor() == 0 && "enabled".equals(status);
		} catch (Exception exp) {
			logger.debug("getWebDAVStatus : ", exp);
			return false;
		}
	}

	@Override
	public void deleteFilePermanently(int cloudId, String cloudName, Cloud cloud, MediaElement mediaElement) {
		// The record gives the media type, file-system path and stored name needed to locate the
		// file; the client only supplies the name.
		MediaImage mediaImage = mediaImageDao.getMediaImageForFile(cloudId, cloudName, mediaElement.getFileName());

		if (mediaImage == null) {
			throw new ParacloudMediaException("File not found", 400);
		}

		String filePath = mediaImage.getFileSystemPath();
		String fileName = mediaImage.getFileName();

		// Building the path through resolveUnderBase rejects names that resolve outside the media
		// base folder with a 400 before anything is removed.
		File mediaFile = resolveUnderBase(
				registry.get(cloudId).getPropertyFileValueZallaviaMediaFolderBasePath(cloud.getCloudName()),
				mediaImage.getMediaType() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + filePath
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
		// The record is removed before the file is deleted, and the boolean result of delete is
		// not checked, so a file that cannot be deleted stays on disk without a record.
		mediaImageDao.removeEntryFromTable(cloudId, cloudName, mediaImage);
		mediaFile.delete();
		deleteThumbNailFile(cloud, mediaImage, fileName);
	}

	private static File resolveUnderBase(String baseFolder, String relativePath) {
		// Base and relative path are concatenated with no separator added between them, so the
		// relative part joins the base exactly as the configured string ends.
		File target = new File(baseFolder + relativePath);
		try {
			String basePath = new File(baseFolder).getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Comparing against the base plus a trailing separator stops a sibling such as
			// "/data/media2/x" from passing as inside "/data/media".
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
				throw new ParacloudMediaException("Invalid file name", 400);
			}
		} catch (IOException e) {
			// A path that cannot be canonicalised is also reported as an invalid file name.
			throw new ParacloudMediaException("Invalid file name", 400);
		}
		return target;
	}

	private void deleteThumbNailFile(Cloud cloud, MediaImage mediaImage, String fileName) {
		// The thumbnail path is the thumbnails base, the media type, a separator and the stored
		// thumbnail path, for example "picture" plus "fs/photo.png".
		File thumbNailFile = new File(
				registry.get(cloud.getCloudId()).getPropertyFileValueZallaviaThumbnailsBasePath(cloud.getCloudName())
						+ mediaImage.getMediaType() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ mediaImage.getThumbNailPath());
		thumbNailFile.delete();
	}

	@Override
	public void uploadMediaFile(int cloudId, String cloudName, Cloud cloud, MediaElement mediaElement,
			String uploadPath, Device device, String fileExtension, String mediaType) throws IOException {

		// An existing record with the same name means the upload must be stored under a new "(n)"
		// name; the original name is kept to find the file in the upload folder.
		MediaImage mediaImage = mediaImageDao.getMediaImageForFile(cloudId, cloudName, mediaElement.getFileName());
		String oldMediaFile = mediaElement.getFileName();

		if (mediaImage != null) {
			String newFileName = generateNewNameForFile(cloudId, cloudName, mediaImage.getFileName());
			mediaElement.setFileName(newFileName);
		}

		MediaImage newMediaImage = MediaObjectUtils.convertMediaElementToMediaImage(mediaElement);
		String fileSysPath = PathGenerator.getFsPathForMediaFiles();
		newMediaImage.setFileSystemPath(fileSysPath);
		newMediaImage.setFolder(false);
		// Runs after the conversion so the thumbnail is named from the possibly renamed file, for
		// example "photo(1).jpg" gives "photo(1).png".
		generateThumbNailPath(newMediaImage, fileSysPath);
		newMediaImage.setLastClientModifiedTime(System.currentTimeMillis());
		newMediaImage.setExtension(fileExtension);
		newMediaImage.setMediaType(mediaType);
		newMediaImage.setDevice(device);
		String filePath = newMediaImage.getFileSystemPath();
		String fileName = mediaElement.getFileName();

		File sourceFile = resolveUnderBase(uploadPath, oldMediaFile);

		File destinationFile = resolveUnderBase(
				registry.get(cloudId).getPropertyFileValueZallaviaMediaFolderBasePath(cloud.getCloudName()), mediaType
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + filePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ fileName);

		// Size is stored in whole kilobytes by integer division: 1500 bytes gives 1, and anything
		// under 1024 bytes gives 0.
		newMediaImage.setSize(sourceFile.length() / 1024);
		if (device != null) {
			newMediaImage.setUserName(device.getUserName());
		}
		// The record is saved before the folder is created and the file moved, so a failure in
		// either leaves a record with no file behind it.
		mediaImageDao.saveImage(cloudId, cloudName, newMediaImage);

		File parentFile = destinationFile.getParentFile();
		if (!parentFile.exists()) {
			boolean result = parentFile.mkdirs();
			if (!result) {
				throw new ParacloudMediaException("Parent Files Failed to be created", 500);
			}
		}

		// moveFile throws an IOException if the destination already exists.
		FileUtils.moveFile(sourceFile, destinationFile);

		// The thumbnail is written to the media type folder plus the thumbnail path computed
		// above, taken from the moved file.
		ThumbnailHelper.createThumbnails(cloud.getCloudName(),
				mediaType + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + newMediaImage.getThumbNailPath(),
				destinationFile, fileExtension);

	}

	private void generateThumbNailPath(MediaImage newMediaImage, String fileSysPath) {
		String thumbNailFileName = FilenameUtils.getBaseName(newMediaImage.getFileName());
		newMediaImage
				.setThumbNailPath(fileSysPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + thumbNailFileName + ".png");

	}

	@Override
	public void uploadMediaFile(int cloudId, String cloudName, Cloud cloud, MediaElement mediaElement)
			throws IOException {
		String extension = getExtensionOfFile(mediaElement.getFileName());
		// Files taken from the default upload folder have no device, and their media type is
		// inferred from the extension.
		this.uploadMediaFile(cloudId, cloudName, cloud, mediaElement,
				registry.get(cloudId).getPropertyFileValueDefaultUploadPath(cloud.getCloudName()), null, extension,
				getMediaTypeFromExtension(extension));
	}

	private String getMediaTypeFromExtension(String fileExtension) {

		// Audio is checked before video; anything else, including a file with no extension, is
		// filed as "picture".
		if (FileTypeHelper.isAudioFile(fileExtension)) {
			return "music";
		} else if (FileTypeHelper.isVideoFile(fileExtension)) {
			return "video";
		} else {
			return "picture";
		}

	}

	private String getExtensionOfFile(String fileName) {
		return FilenameUtils.getExtension(fileName);
	}

	private String generateNewNameForFile(int cloudId, String cloudName, String originalFileName) {
		// Generates a new name (Name(1), Name(2), ...) for the file
		int count = 1;
		String fileExtension = FilenameUtils.getExtension(originalFileName);
		// Without an extension the suffix stays empty, so "README" becomes "README(1)" rather than
		// "README(1).".
		String extensionSuffix = (fileExtension == null || fileExtension.isEmpty()) ? "" : "." + fileExtension;
		String fileName = FilenameUtils.getBaseName(originalFileName);
		String newFileName = fileName + "(" + count + ")";

		// Each candidate costs one DAO lookup: if "song(1).mp3" exists the loop tries
		// "song(2).mp3", and so on until a free name is found.
		while ((mediaImageDao.getMediaImageForFile(cloudId, cloudName, newFileName + extensionSuffix)) != null) {
			count++;
			newFileName = fileName + "(" + count + ")";
		}
		return newFileName + extensionSuffix;

	}

	@Override
	public void renameMediaFile(int cloudId, String cloudName, Cloud cloud, MediaElement mediaElement,
			String destinationFileName, String userName) {

		MediaImage soruceMediaImage = mediaImageDao.getMediaImageForFile(cloudId, cloudName,
				mediaElement.getFileName());
		MediaImage destinationMediaImage = mediaImageDao.getMediaImageForFile(cloudId, cloudName, destinationFileName);

		// The destination is checked first, so when both names clash the caller gets 500; a
		// missing source gives 400 with the same message text.
		if (destinationMediaImage != null) {
			throw new ParacloudMediaException("File already Exists", 500);
		}

		if (soruceMediaImage == null) {
			throw new ParacloudMediaException("File already Exists", 400);
		}

		// The old path, name and thumbnail path are captured before the record is changed, because
		// the source file and old thumbnail are located with them.
		String filePath = soruceMediaImage.getFileSystemPath();
		String fileName = soruceMediaImage.getFileName();
		soruceMediaImage.setFileName(destinationFileName);

		String sourceThumbNailPath = soruceMediaImage.getThumbNailPath();
		soruceMediaImage.setThumbNailPath(generateRenamedThumbnauilPath(destinationFileName, filePath));
		soruceMediaImage.setUserName(userName); // Sets the user name who had
												// performed the action for
												// reference.

		// Generate full Path for new File name;
		File sourceFile = resolveUnderBase(
				registry.get(cloudId).getPropertyFileValueZallaviaMediaFolderBasePath(cloud.getCloudName()),
				soruceMediaImage.getMediaType() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + filePath
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
		File destination = resolveUnderBase(
				registry.get(cloudId).getPropertyFileValueZallaviaMediaFolderBasePath(cloud.getCloudName()),
				soruceMediaImage.getMediaType() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + filePath
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + destinationFileName);

		// The record is saved under the new name before the file rename; if the rename fails the
		// exception is thrown after the record has already changed.
		mediaImageDao.saveImage(cloudId, cloudName, soruceMediaImage);

		// Source and destination share the same folder, so only the file name changes on disk.
		if (!sourceFile.renameTo(destination)) {
			throw new ParacloudMediaException("Rename Failed", 500);
		}
		// Rename thumbnail
		renameThumbnail(cloud, soruceMediaImage, sourceThumbNailPath);
	}

	private String generateRenamedThumbnauilPath(String destinationFileName, String filePath) {
		// Uses the same scheme as generateThumbNailPath, so "clip.mp4" in "fs" gives "fs" plus
		// separator plus "clip.png".
		String baseFileName = FilenameUtils.getBaseName(destinationFileName);
		return filePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + baseFileName + ".png";
	}

	private void renameThumbnail(Cloud cloud, MediaImage soruceMediaImage, String sourceThumbnailPath) {
		File tSourceFile = new File(
				registry.get(cloud.getCloudId()).getPropertyFileValueZallaviaThumbnailsBasePath(cloud.getCloudName())
						+ soruceMediaImage.getMediaType() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ sourceThumbnailPath);
		File tDestination = new File(
				registry.get(cloud.getCloudId()).getPropertyFileValueZallaviaThumbnailsBasePath(cloud.getCloudName())
						+ soruceMediaImage.getMediaType() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ soruceMediaImage.getThumbNailPath());
		// The rename result is ignored, so a missing old thumbnail does not fail the rename of the
		// media file.
		tSourceFile.renameTo(tDestination);
	}

	@Override
	public List<MediaElement> getAllMediaImagesBytype(int cloudId, String cloudName, String type) {
		List<MediaImage> images = mediaImageDao.getAllMediaForMediaType(cloudId, cloudName, type);
		return MediaObjectUtils.convertMediaImageListToMediaElementList(images);
	}

	@Override
	public MediaElement getElementForFile(int cloudId, String cloudName, String fileName) {
		MediaImage image = mediaImageDao.getMediaImageForFile(cloudId, cloudName, fileName);
		// Expects a record to exist for the name; records registered from the upload folder have no device.
		return MediaObjectUtils.convertMediaImageToMediaElement(image,
				image.getDevice() == null ? null : image.getDevice().getUserName());
	}

}
