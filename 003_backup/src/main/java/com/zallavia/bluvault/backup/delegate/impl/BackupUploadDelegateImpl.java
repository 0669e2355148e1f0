/*
 * Receives one whole file or folder entry from a device and records it as a backup revision.
 * uploadFileToBackUp puts the element's path in server form, checks cloud space and looks up the
 * last stored record, stopping early when the content is unchanged. Otherwise it marks the entry
 * ADDED or MODIFIED. It then either saves a folder entry, or streams the bytes to a per-device
 * temp file, checks their MD5, hands the file to BackupService and creates thumbnails. Every
 * whole-file upload from a device shares that device's temp "backup" folder, so the write and
 * store steps run under a lock on the device UUID.
 */
package com.zallavia.bluvault.backup.delegate.impl;

import com.zallavia.bluvault.backup.delegate.BackupUploadDelegate;
import org.springframework.stereotype.Service;
import com.zallavia.bluvault.backup.exception.ParacloudBackupException;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.backup.util.ObjectConversionHelper;
import com.zallavia.bluvault.backup.util.ResourceFileHelper;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.util.DiskSpaceHelper;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.paracloud.util.PathGenerator;
import com.zallavia.paracloud.util.ThumbnailHelper;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Service
public class BackupUploadDelegateImpl implements BackupUploadDelegate {

	/**
	 * Folder name used under the device temp path and as the prefix of the relative thumbnail
	 * path.
	 */
	private static final String BACKUP = "backup";

	@Autowired
    CloudConfigRegistry registry;
	
	private Logger logger = LogManager.getLogger(BackupUploadDelegateImpl.class);

	@Autowired
	private BackupService backupService;

	private static final String EXCEPTION_OCCURED_IN_UPLOADIMPL = "Exception occured in uploadImpl";

	
	@Override
	public void uploadFileToBackUp(int cloudId,final String cloudName, InputStream inputStream, BackupElement fileElement,long cloudSizeAllowedInBytes,Device device) {
		logger.trace("Uploading file ");
		String fileName = null;
		BackUpImage backUpImage = null;
		try {
			// Must run before the database lookup, which matches on the converted path.
			convertToServerPath(fileElement,device);
			fileName = fileElement.getFileName();

			// Checked against the client-reported size before any bytes are read, so an over-quota
			// upload fails with 507 without touching the temp folder.
			if (!DiskSpaceHelper.isEnoughSpaceAvailable(cloudName,
					fileElement.getSize(), cloudSizeAllowedInBytes)) {
				throw new ParacloudBackupException(
						"Enough space not avaiable", 507);
			}
			backUpImage = readFromBackDb(cloudId,cloudName, fileElement,device);
			boolean lastRecordPresent = isRecordPresent(backUpImage);
			boolean noChange = false;
			if(lastRecordPresent){
				// Returns true when nothing changed: both entries are folders, or the stored MD5
				// equals the incoming one.
				noChange = checkIfRevisionHasBeenModified(fileElement,
					backUpImage);
			}
			// unchanged entries are not stored again
			if (lastRecordPresent && noChange) {
				return;
			}

			String newStatus = null;

			if (lastRecordPresent) {
				newStatus = CPHelperConstant.REVISION_STATUS.MODIFIED
						.toString();
			} else {
				newStatus = CPHelperConstant.REVISION_STATUS.ADDED.toString();
			}

			if (fileElement.isFolder()) {
				createFolder(cloudId,cloudName, fileElement, device.getDeviceUUID(),device, newStatus);
			} else {
				uploadFile(cloudId, cloudName, inputStream, fileElement, device, fileName, newStatus);
			}
		} catch (ParacloudBackupException e) {
			logger.error("@ResourceFunnelException@", e.getMessage());
			throw new ParacloudBackupException(EXCEPTION_OCCURED_IN_UPLOADIMPL
					+ e, e.getResponseCode());
		} catch (Exception e) {
			logger.error("@Exception@", e.getMessage());
			throw new ParacloudBackupException(EXCEPTION_OCCURED_IN_UPLOADIMPL
					+ e, 500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	private void uploadFile(int cloudId, final String cloudName, InputStream inputStream, BackupElement fileElement,
			Device device, String fileName, String newStatus)
			throws IOException, NoSuchAlgorithmException {
		String intermediateUploadFolder = device
				.getDeviceTempPath()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ BACKUP;

		// The file name comes from the client and is joined onto the folder as is, so it is
		// checked below before anything is written.
		File intermediateFile = new File(intermediateUploadFolder
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
		// Rejects names that resolve outside the temp folder; for example "../x" canonicalizes to
		// a sibling of the folder and yields 400.
		checkInsideFolder(intermediateUploadFolder, intermediateFile);

		// Uploads from the same device share the temp folder, so they run one at a time.
		synchronized (device.getDeviceUUID().intern()) {
			readFileItemAndUploadToTempPath(cloudId,cloudName,fileName,
					intermediateUploadFolder, intermediateFile,
					fileElement.getMd5Checksum(), inputStream, device.getDeviceUUID());

			long fileSizeinBytes = intermediateFile.length();
			// Rounds up to whole KB from the bytes actually written: 1 byte gives 1, 1024 gives 1,
			// 1025 gives 2.
			long filesizeInKB = (long) Math.ceil((double) fileSizeinBytes / 1024);
			fileElement.setSize(filesizeInKB);

			BackUpImage backUpImage = new BackUpImage();

			// The storage path is derived from the element's MD5, which by now has been shown to
			// equal the MD5 of the received bytes.
			String fsPath = getFsPathForFile(fileElement.getMd5Checksum());

			ObjectConversionHelper.convertToBackUpImage(fileElement,
					device.getDeviceUUID(), backUpImage,device, fileElement.isBaseBackup(),fsPath,newStatus);
			
			// BackupService gets the exact byte count, while the element now carries the rounded
			// KB value.
			backupService.createRevisionForFile(cloudId,cloudName,intermediateFile, backUpImage, fileSizeinBytes);
			// The source path is the cloud's backup base path plus device UUID and fsPath; the
			// second path is the same location relative to "backup/".
			ThumbnailHelper.createThumbnails(cloudName, registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(cloudName)+
				    backUpImage.getDeviceUUID()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+backUpImage.getfSPath(),
				    BACKUP+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+backUpImage.getDeviceUUID()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+backUpImage.getfSPath(),FilenameUtils.getExtension(backUpImage.getFileName()));
		}
	}

	/**
	 * Only an OS type exactly equal to "Android" (case-sensitive) selects the Android conversion;
	 * a null OS type throws, and the caller reports it as 500.
	 */
	private void convertToServerPath(BackupElement fileElement,Device device) {
		
		String ostype = device.getOsType();
		boolean type = false;
		if(ostype.equals("Android")){
			type = true;
		}
		
		String convertedPath = PathConversionHelper.getServerCompatiblePath(
				fileElement.getFileCompletePath(),type);
		fileElement.setFileCompletePath(convertedPath);
	}

	private void readFileItemAndUploadToTempPath(int cloudId, final String cloudName,
			final String fileName,
			final String intermediateUploadCompleteFolderPath,
			File intermediateFile, final String md5checksum,
			InputStream inputStream, final String deviceUUID) throws IOException,
			NoSuchAlgorithmException {
		

			File intermediateFolder = new File(
					intermediateUploadCompleteFolderPath);
			// Files left by an earlier upload are deleted first, so the folder holds only the
			// current file; subfolders are kept.
			if (intermediateFolder.exists())
				ResourceFileHelper.deleteAllChildFilesExcludingDirectories(intermediateFolder);
			else {
				if (!intermediateFolder.mkdirs()) {
					throw new ParacloudBackupException(
							"Upload Folder Not Created", 500);
				}
			}
			tranferFileFromStream(inputStream, intermediateFile, md5checksum);
		
	}

	/**
	 * The MD5 is updated from the same 4096-byte buffers as they are written, so the bytes are
	 * read only once. It is compared as the lowercase hex from Hex.encodeHex, and the comparison
	 * is case-sensitive.
	 */
	private void tranferFileFromStream(InputStream inputStream, File intermediateFile, String md5Checksum)
			throws NoSuchAlgorithmException, IOException {
		byte[] b = new byte[4096];
		
		MessageDigest md = MessageDigest.getInstance("MD5");
		try{
			intermediateFile.createNewFile();
			try (FileOutputStream outstream = new FileOutputStream(intermediateFile)) {
				int buff = -1;
				while ((buff = inputStream.read(b)) != -1) {
					outstream.write(b, 0, buff);
					md.update(b, 0, buff);
				}
			}
		}catch(FileNotFoundException e){
			logger.debug("Exception", e);
			// The partial temp file is removed on a write failure, so no half-written file stays
			// behind.
			intermediateFile.delete();
			throw new ParacloudBackupException("IO Exception while creating tempFile"
					+ e, 500);

		}catch (IOException e) {
			logger.debug("Exception", e);
    		intermediateFile.delete();
    		throw new ParacloudBackupException("IO Exception while transfering from client"
					+ e, 500);
   	
		}finally {
			IOUtils.closeQuietly(inputStream);
		}
		String uploadedFileMd5Checksum = new String(Hex.encodeHex(md
				.digest()));
		// On a mismatch the temp file is also deleted before the method fails with 500.
		if (!uploadedFileMd5Checksum.equals(md5Checksum)){
			intermediateFile.delete();
			throw new ParacloudBackupException(
					"File Upload Not Successful,due to MD5 mismatch", 500);
		}
	}

	private boolean checkIfRevisionHasBeenModified(
			BackupElement fileElement, BackUpImage backUpImage) {
		// Two folders count as unchanged without comparing checksums.
		if (backUpImage.isFolder() && fileElement.isFolder()) {
			return true;
		}

		if (backUpImage.getMd5Checksum().equals(fileElement.getMd5Checksum())) {
			return true;
		}

		return false;
	}

	private boolean isRecordPresent(BackUpImage backUpImage) {
		// A null lookup result and a record whose isPresent is false both mean there is no
		// previous revision.
		if (backUpImage != null && backUpImage.isPresent()) {
			return true;
		} else {
			return false;
		}
	}

	private BackUpImage readFromBackDb(int cloudId, final String cloudName,
			final BackupElement fileElement,
			final Device device) {
		BackUpImage backUpImage = backupService.readFromBackUpTable(cloudId,cloudName,
				fileElement.getFileCompletePath(), fileElement.getFileName(),
				device);
		return backUpImage;
	}

	private void createFolder(int cloudId, final String cloudName,final BackupElement fileElement,
			final String regId,final Device device, final String status) {
		BackUpImage lastBackUpImage = new BackUpImage();
		// Folders get an fsPath from whatever MD5 the element carries; no bytes are read for them.
		String fsPath = getFsPathForFile(fileElement.getMd5Checksum());
		ObjectConversionHelper.convertToBackUpImage(fileElement, regId,
				lastBackUpImage,device, fileElement.isBaseBackup(),fsPath,status);

		// Folder entries are saved through createParentsAndSaveEntry, not createRevisionForFile.
		backupService.createParentsAndSaveEntry(cloudId,cloudName, lastBackUpImage);
	}

	private String getFsPathForFile(String md5) {
		String fsPath= PathGenerator.getFsPath(md5);
		return fsPath;
	}

	private void checkInsideFolder(String folder, File target) {
		try {
			// The trailing separator stops a sibling folder that shares the prefix, such as
			// "backup2", from passing the check.
			String basePath = new File(folder).getCanonicalPath() + File.separator;
			if (!target.getCanonicalPath().startsWith(basePath)) {
				throw new ParacloudBackupException("Invalid file name", 400);
			}
		} catch (IOException e) {
			// A failure to canonicalize is reported as a bad name too (400).
			throw new ParacloudBackupException("Invalid file name" + e, 400);
		}
	}
}
