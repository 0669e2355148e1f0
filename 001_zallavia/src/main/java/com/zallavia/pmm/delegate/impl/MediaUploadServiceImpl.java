/*
 * Accepts a media upload stream for a device. It normalises the path for the device's OS, checks
 * free space, and looks up any existing media record by file name, stopping early when the stored
 * MD5 equals the incoming one. New or changed files are staged under the device temp path's
 * "media" folder, checked against the client MD5 and sized in KB. They are then handed to
 * MediaService. Failures surface as ParacloudMediaException carrying an HTTP-style code, and the
 * input stream is closed on every exit.
 */
package com.zallavia.pmm.delegate.impl;

import com.zallavia.helper.constant.GeneralHelperConstant;
import org.springframework.stereotype.Service;
import com.zallavia.paracloud.element.MediaElement;
import com.zallavia.paracloud.util.DiskSpaceHelper;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MediaImage;
import com.zallavia.pmm.delegate.MediaUploadService;
import com.zallavia.pmm.exception.ParacloudMediaException;
import com.zallavia.pmm.service.MediaService;
import com.zallavia.bluvault.backup.util.ResourceFileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Service
public class MediaUploadServiceImpl implements MediaUploadService {
 
	private Logger logger = LogManager.getLogger(MediaUploadServiceImpl.class);
	@Autowired
	private MediaService mediaService;

	@Override
	public void uploadFileAsMedia(int cloudId, String cloudName, Cloud cloud, InputStream inputStream,
			MediaElement mediaElement, int mediaType, long cloudSizeAllowedInBytes, Device device) {
		logger.trace("Uploading file ");
		String fileName = null;
		MediaImage mediaImage = null;
		try {
			convertToServerPath(mediaElement, device);

			fileName = mediaElement.getFileName();
			
			// Size is parsed from the element's string field, and a shortage raises code 507.
			if (!DiskSpaceHelper.isEnoughSpaceAvailable(cloudName, Long.valueOf(mediaElement.getSize()),
					cloudSizeAllowedInBytes)) {
				throw new ParacloudMediaException("Enough space not avaiable", 507);
			}
			mediaImage = readFromMediaDb(cloudId, cloudName, mediaElement);

			boolean lastRecordPresent = isRecordPresent(mediaImage);
			boolean noChange = false;
			// A matching checksum on an existing record means the content is unchanged, so the
			// method returns without storing anything. It still closes the stream in finally.
			if (lastRecordPresent) {
				noChange = checkIfRevisionHasBeenModified(mediaElement, mediaImage);
			}
			if (lastRecordPresent && noChange) {
				return;
			} 
			// The folder check runs after the unchanged-file return, so an unchanged folder entry
			// returns quietly instead of failing with 400.
			if (mediaElement.isFolder()) {
				throw new ParacloudMediaException("folders not allowed", 400);
			}
			uploadFile(cloudId, cloudName, cloud, inputStream, mediaElement, device, fileName);
		} catch (ParacloudMediaException e) {
			logger.error("@ResourceFunnelException@", e);
			// The exception is rewrapped with its original response code kept, while any other
			// exception below becomes code 500.
			throw new ParacloudMediaException("Exception occured in uploadImpl" + e,e.getResponseCode());
		} catch (Exception e) {
			logger.error("@Exception@", e);
			throw new ParacloudMediaException("Exception occured in uploadImpl" + e, 500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	
		
	}

	private void uploadFile(int cloudId, String cloudName, Cloud cloud, InputStream inputStream,
			MediaElement mediaElement, Device device, String fileName) throws NoSuchAlgorithmException, IOException {
		String intermediateUploadFolder = device.getDeviceTempPath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "media";
		File intermediateFile = new File(
				intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
		String baseFolderPath = new File(intermediateUploadFolder).getCanonicalPath();
		// Rejects any file name whose canonical path leaves the staging folder, such as "../x",
		// with code 400. The added separator stops a sibling folder named like "media2" from
		// passing the prefix test.
		if (!intermediateFile.getCanonicalPath().startsWith(baseFolderPath + File.separator)) {
			throw new ParacloudMediaException("Invalid file name", 400);
		}
		readFileItemAndUploadToTempPath(cloudId, cloudName, fileName, intermediateUploadFolder, intermediateFile,
				mediaElement.getMd5checksum(), inputStream, device.getDeviceUUID());
		long fileSizeinBytes = intermediateFile.length();
		// Rounds up to whole KB, so 1025 bytes gives 2, 1024 gives 1 and 0 gives 0. The result
		// replaces the client-sent size before MediaService sees it.
		long filesizeInKB = (long) Math.ceil((double) fileSizeinBytes / 1024);
		mediaElement.setSize(String.valueOf(filesizeInKB));
		mediaService.uploadMediaFile(cloudId, cloudName, cloud, mediaElement, intermediateUploadFolder
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR, device, mediaElement.getExtension(), mediaElement.getMediaType());
		
	}

	private void readFileItemAndUploadToTempPath(int cloudId, String cloudName, String fileName,
			String intermediateUploadCompleteFolderPath, File intermediateFile, String md5checksum,
			InputStream inputStream, String deviceUUID) throws IOException, NoSuchAlgorithmException {
		File intermediateFolder = new File(intermediateUploadCompleteFolderPath);
		// Files already in an existing staging folder are removed, but its subdirectories are
		// kept, so leftovers from an earlier upload cannot be picked up.
		if (intermediateFolder.exists()) {
			ResourceFileHelper.deleteAllChildFilesExcludingDirectories(intermediateFolder);
		} else if (!intermediateFolder.mkdirs()) {
			throw new ParacloudMediaException("Upload Folder Not Created", 500);
		}
		tranferFileFromStream(inputStream, intermediateFile, md5checksum);
	}
	
	private void tranferFileFromStream(InputStream inputStream, File intermediateFile, String md5Checksum)
			throws NoSuchAlgorithmException, IOException {
		byte[] b = new byte[4096];
		MessageDigest md = MessageDigest.getInstance("MD5");
		// The caller's stream is closed here on leaving the block, as well as by closeQuietly in
		// uploadFileAsMedia.
		try (InputStream inputStreamTemp = inputStream;
			 FileOutputStream outstream = new FileOutputStream(intermediateFile);) {
			intermediateFile.createNewFile();
			int buff = -1;
			// Every chunk of up to 4096 bytes is written and fed to the digest in the same step,
			// so the hash covers exactly the bytes stored.
			while ((buff = inputStreamTemp.read(b)) != -1) {
				outstream.write(b, 0, buff);
				md.update(b, 0, buff);
			}
		} catch (FileNotFoundException e) {
			logger.debug("Exception", e);
			intermediateFile.delete();
			throw new ParacloudMediaException("IO Exception while creating tempFile" + e, 500);
		} catch (IOException e) {
			logger.debug("Exception", e);
			intermediateFile.delete();
			throw new ParacloudMediaException("IO Exception while transfering from client" + e, 500);
		}

		// Hex.encodeHex yields lowercase hex, and equals is case-sensitive, so an uppercase client
		// checksum is treated as a mismatch and the staged file is deleted.
		String uploadedFileMd5Checksum = new String(Hex.encodeHex(md.digest()));
		if (!uploadedFileMd5Checksum.equals(md5Checksum)) {
			logger.debug("md5 @@@@@" + uploadedFileMd5Checksum);
			intermediateFile.delete();
			throw new ParacloudMediaException("File Upload Not Successful,due to MD5 mismatch", 500);
		}
	}

	/**
	 * Returns true when the stored and incoming checksums are equal, which the caller reads as no
	 * change.
	 */
	private boolean checkIfRevisionHasBeenModified(MediaElement mediaElement, MediaImage mediaImage) {
		if (mediaImage.getMd5Checksum().equals(mediaElement.getMd5checksum())) {
			return true;
		}
		return false;

	}

	private boolean isRecordPresent(MediaImage mediaImage) {
		if (mediaImage == null) {
			return false;
		}
		return true;
	}

	private MediaImage readFromMediaDb(int cloudId, String cloudName, MediaElement mediaElement) {
		return mediaService.readFromMediaTable(cloudId, cloudName, mediaElement.getFileName());
	}
	
	private void convertToServerPath(MediaElement fileElement, Device device) {
		String ostype = device.getOsType();
		// Only the exact, case-sensitive string "Android" selects the Android path conversion.
		boolean type = ostype.equals("Android");
		String convertedPath = PathConversionHelper
				.getServerCompatiblePath(fileElement.getFileCompletePath(), type);
		fileElement.setFileCompletePath(convertedPath);
	}

}
