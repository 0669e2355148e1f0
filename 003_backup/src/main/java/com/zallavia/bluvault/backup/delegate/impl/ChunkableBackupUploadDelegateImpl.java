/*
 * Handles a file sent in chunks. Each upload call stores one chunk, and a later merge call joins
 * them and records the result as a backup revision. uploadChunkableFileToBackUp converts the path,
 * checks space and writes the chunk into the device's temp "backup/chunk" folder after checking
 * its MD5. It then compares the element's chunk list with the files in that folder and names the
 * next missing chunk. mergeAllChunksAndUploadFileToBackUp joins every file in the chunk folder
 * into "backup/merge" and checks the result against the whole-file MD5. Unless the last stored
 * revision has the same MD5, it hands the file to BackupService and makes thumbnails. The chunk
 * and merge folders are emptied only after a revision is stored or found unchanged, so chunks
 * persist across calls until then.
 */
package com.zallavia.bluvault.backup.delegate.impl;

import com.zallavia.bluvault.backup.delegate.ChunkableBackupUploadDelegate;
import org.springframework.stereotype.Service;
import com.zallavia.bluvault.backup.exception.ParacloudBackupException;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.backup.util.ObjectConversionHelper;
import com.zallavia.bluvault.backup.util.ResourceFileHelper;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.ChunkFileElement;
import com.zallavia.paracloud.util.DiskSpaceHelper;
import com.zallavia.paracloud.util.FileUtils;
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
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

@Service
public class ChunkableBackupUploadDelegateImpl implements
		ChunkableBackupUploadDelegate {

	private static final String BACKUP = "backup";

	@Autowired
	CloudConfigRegistry registry;

	private Logger logger = LogManager
			.getLogger(ChunkableBackupUploadDelegateImpl.class);

	@Autowired
	private BackupService backupService;

	private static final String CHUNK = "chunk";
	private static final String IO_EXCEPTION = "IOException  :";
	/**
	 * Used where the chunk folder path is built with a literal trailing slash; CHUNK is used where
	 * no separator follows.
	 */
	private static final String CHUNK_SLASH = "chunk/";

	@Override
	public String uploadChunkableFileToBackUp(int cloudId, final String cloudName,
			InputStream inputStream, ChunkFileElement fileElement, long size,
			long cloudSizeAllowedInBytes, Device device) {
		logger.debug("@@@@ Inside upload chunkable file ");

		String nextChunkName = "-1";
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(), device);
			fileElement.setFileCompletePath(convertedPath);
			// Space is checked against the size argument rather than the element's own size.
			if (!DiskSpaceHelper.isEnoughSpaceAvailable(cloudName, size,
					cloudSizeAllowedInBytes)) {
				throw new ParacloudBackupException(
						"Enough space not avaiable", 507);
			}
			uploadFile(cloudId, cloudName, inputStream, fileElement, device);
		} catch (ParacloudBackupException e) {
			logger.error(" Exception inside uploadChunkableFileToBackUp ",
					e.getMessage());
			throw new ParacloudBackupException(
					"Exception occured in uploadImpl" + e, e.getResponseCode());
		} catch (Exception e) {
			logger.error(
					" Exception inside uploadChunkableFileToBackUp Exception ",
					e.getMessage());
			throw new ParacloudBackupException(
					"Exception occured in uploadImpl" + e, 500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		// Read only after a successful upload, so the chunk just written already counts as
		// present.
		String intermediateUploadFolder = device.getDeviceTempPath()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + BACKUP
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;

		List<String> areadyUploadedChunks = FileUtils
				.getExistingFileNamesForGivenPath(intermediateUploadFolder);

		List<String> fileChunks = fileElement.getFileChunks();

		// Removes entries from the element's own list, which changes it in place; every occurrence
		// of a present name is removed.
		fileChunks.removeAll(areadyUploadedChunks);

		// The order of the element's chunk list decides which missing chunk is asked for next.
		if (!CollectionUtils.isEmpty(fileChunks)) {
			nextChunkName = fileChunks.get(0);
		}
		return nextChunkName;

	}

	private void uploadFile(int cloudId, final String cloudName, InputStream inputStream,
			ChunkFileElement fileElement, Device device)
			throws IOException, NoSuchAlgorithmException {

		String fileName = fileElement.getFileName();
		String intermediateUploadFolder = device
				.getDeviceTempPath()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ BACKUP
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ CHUNK;

		// For the next-chunk lookup to count this chunk, its file name must match an entry of the
		// element's chunk list.
		File intermediateFile = new File(intermediateUploadFolder
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
		// Same containment check as for whole files: a chunk name that resolves outside the chunk
		// folder fails with 400.
		checkInsideFolder(intermediateUploadFolder, intermediateFile);

		readFileItemAndUploadToTempPath(cloudId,cloudName,
				intermediateUploadFolder, intermediateFile,
				fileElement.getMd5checksum(), inputStream);
	}

	/**
	 * Returns the converted path instead of setting it, so each caller decides where it is stored;
	 * only an exact "Android" OS type selects the Android form.
	 */
	private String convertToServerPath(String fileCompletePath, Device device) {

		String ostype = device.getOsType();
		boolean type = false;
		if (ostype.equals("Android")) {
			type = true;
		}

		String convertedPath = PathConversionHelper.getServerCompatiblePath(
				fileCompletePath, type);
		return convertedPath;
	}

	private void readFileItemAndUploadToTempPath(int cloudId, final String cloudName,
			final String intermediateUploadCompleteFolderPath,
			File intermediateFile, final String md5checksum,
			InputStream inputStream) throws IOException,
			NoSuchAlgorithmException {

		File intermediateFolder = new File(
				intermediateUploadCompleteFolderPath);
		// Existing files are kept, unlike in the whole-file folder, because earlier chunks of the
		// same file are needed for the merge.
		if (!intermediateFolder.exists()) {
			if (!intermediateFolder.mkdirs()) {
				throw new ParacloudBackupException(intermediateFolder
						+ " folder  Folder Not Created", 500);
			}
		}
		tranferFileFromStream(inputStream, intermediateFile, md5checksum);
	}

	private void tranferFileFromStream(InputStream inputStream,
			File intermediateFile, String md5Checksum)
			throws NoSuchAlgorithmException, IOException {
		byte[] b = new byte[4096];

		MessageDigest md = MessageDigest.getInstance("MD5");
		try {
			// The check after the loop gets the checksum by reading the written file back through
			// MD5Generator.
			intermediateFile.createNewFile();
			try (FileOutputStream outstream = new FileOutputStream(intermediateFile)) {
				int buff = -1;
				while ((buff = inputStream.read(b)) != -1) {
					outstream.write(b, 0, buff);
					md.update(b, 0, buff);
				}
			}
		} catch (FileNotFoundException e) {
			logger.error("Exception", e.getMessage());
			intermediateFile.delete();
			throw new ParacloudBackupException(
					"IO Exception while creating tempFile" + e, 500);

		} catch (IOException e) {
			logger.trace(IO_EXCEPTION, e);
			logger.error(IO_EXCEPTION, e.getMessage());
			intermediateFile.delete();
			throw new ParacloudBackupException(
					"IO Exception while transfering from client" + e, 500);

		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		String uploadedFileMd5Checksum = MD5Generator
				.generateMD5OfFile(intermediateFile);
		if (!uploadedFileMd5Checksum.equals(md5Checksum)) {
			// A mismatched chunk is deleted, so a retry of that chunk starts with no file in
			// place.
			intermediateFile.delete();
			logger.debug(uploadedFileMd5Checksum + " %%%%%%%%%%%%%%%%%%% "
					+ md5Checksum);
			throw new ParacloudBackupException(
					"File Upload Not Successful,due to MD5 mismatch", 500);
		}
	}

	/**
	 * Returns true when the stored MD5 equals the element's, meaning unchanged; unlike the
	 * whole-file version, folders get no special case.
	 */
	private boolean checkIfRevisionHasBeenModified(BackupElement fileElement,
			BackUpImage backUpImage) {
		if (backUpImage.getMd5Checksum().equals(fileElement.getMd5Checksum())) {
			return true;
		}

		return false;
	}

	private boolean isRecordPresent(BackUpImage backUpImage) {
		if (backUpImage != null && backUpImage.isPresent()) {
			return true;
		} else {
			return false;
		}
	}

	private String getFsPathForFile(String md5) {
		String fsPath = PathGenerator.getFsPath(md5);
		return fsPath;
	}

	private void checkInsideFolder(String folder, File target) {
		try {
			// The trailing separator stops a sibling folder that shares the prefix from passing
			// the check.
			String basePath = new File(folder).getCanonicalPath() + File.separator;
			if (!target.getCanonicalPath().startsWith(basePath)) {
				throw new ParacloudBackupException("Invalid file name", 400);
			}
		} catch (IOException e) {
			throw new ParacloudBackupException("Invalid file name" + e, 400);
		}
	}

	/**
	 * Merges the uploaded chunks into one file and, if its MD5 matches the
	 * element's checksum, stores it as a backup revision.
	 */
	@Override
	public void mergeAllChunksAndUploadFileToBackUp(int cloudId, final String cloudName, BackupElement backupElement, Device device) {

		// The chunk and merge folders sit under the device temp path's "backup" folder, the same
		// place the chunk upload writes to.
		String baseFolder = device.getDeviceTempPath()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + BACKUP
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		String intermediateMergeFolder = baseFolder + "merge";
		String intermediateChunkFolder = baseFolder + CHUNK_SLASH;

		logger.debug("^^^^^^^^^  MERGE FILE PATH " + baseFolder + CHUNK_SLASH);
		// Every file in the chunk folder is merged, not only the names in a chunk list, so the
		// folder must hold only this file's chunks.
		List<String> fileNames = FileUtils
				.getExistingFileNamesForGivenPath(baseFolder + CHUNK_SLASH);

		File file = new File(intermediateMergeFolder + "/"
				+ backupElement.getFileName());
		checkInsideFolder(intermediateMergeFolder, file);

		File mergeFolder = new File(intermediateMergeFolder);
		if (!mergeFolder.exists()) {
			mergeFolder.mkdir();
		}
		FileUtils.merge(fileNames, intermediateChunkFolder,
				intermediateMergeFolder + "/" + backupElement.getFileName());

		/*
		 * Generate md5 from merged file and match it with the element's md5
		 * before storing the file
		 */
		String fileMd5 = "";
		try {
			// A failure here is only logged; the method goes on to the checksum comparison.
			fileMd5 = MD5Generator.generateMD5OfFile(file);
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}
		// On a mismatch nothing is stored, no exception is thrown, and the chunk and merge files
		// stay in place.
		if (fileMd5.equals(backupElement.getMd5Checksum())) {

			// The lookup converts the element's path to server form itself, since this element's
			// path has not been converted at this point.
			BackUpImage backUpImage = readFromBackDb(cloudId,cloudName, backupElement,
					device);
			boolean lastRecordPresent = isRecordPresent(backUpImage);
			boolean noChange = false;
			if (lastRecordPresent) {
				noChange = checkIfRevisionHasBeenModified(backupElement,
						backUpImage);
			}
			// unchanged files are not stored again
			if (lastRecordPresent && noChange) {
				// The chunk and merge files are cleared as below, so that the next upload's
				// merge does not take them in.
				ResourceFileHelper.deleteAllChildFilesExcludingDirectories(new File(
						baseFolder + CHUNK));
				ResourceFileHelper.deleteAllChildFilesExcludingDirectories(new File(
						baseFolder + "merge"));
				return;
			}

			String newStatus = null;

			if (lastRecordPresent) {
				newStatus = CPHelperConstant.REVISION_STATUS.MODIFIED
						.toString();
			} else {
				newStatus = CPHelperConstant.REVISION_STATUS.ADDED.toString();
			}

			backUpImage = new BackUpImage();
			String fsPath = getFsPathForFile(backupElement.getMd5Checksum());
			// The element's own path is converted only here, just before it is turned into the
			// stored image.
			String convertedPath = convertToServerPath(
					backupElement.getFileCompletePath(), device);
			backupElement.setFileCompletePath(convertedPath);
			ObjectConversionHelper.convertToBackUpImage(backupElement,
					device.getDeviceUUID(), backUpImage, device,
					backupElement.isBaseBackup(), fsPath, newStatus);
			try {
				// The stored size is the element's reported size, not the merged file's length. An
				// IOException fails the merge, and the chunks stay for another try.
				backupService.createRevisionForFile(cloudId,cloudName,file, backUpImage,
						backupElement.getSize());
			} catch (IOException e) {
				logger.trace("IOException  :" + e);
				logger.error("IOException  :" + e.getMessage());
				throw new ParacloudBackupException(IO_EXCEPTION + e.getMessage(), 500);
			}
			// Thumbnails use the same source and relative paths as in the whole-file upload.
			ThumbnailHelper.createThumbnails(cloudName, registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(cloudName)+
				    backUpImage.getDeviceUUID()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+backUpImage.getfSPath(),
				    BACKUP+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+backUpImage.getDeviceUUID()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+backUpImage.getfSPath(),FilenameUtils.getExtension(backUpImage.getFileName()));
			// Reached only after the revision and thumbnails are made; a failure in either leaves
			// both folders as they are.
			ResourceFileHelper.deleteAllChildFilesExcludingDirectories(new File(
					baseFolder + CHUNK));
			ResourceFileHelper.deleteAllChildFilesExcludingDirectories(new File(
					baseFolder + "merge"));
		} else {
			logger.debug(backupElement.getMd5Checksum()
					+ " MERGE NOT COMPLETED  MD5 mismatched " + fileMd5);
		}

	}

	/**
	 * Matches on the server-form path, as the whole-file upload does, without changing the
	 * element.
	 */
	private BackUpImage readFromBackDb(int cloudId, final String cloudName,
			final BackupElement fileElement,
			final Device device) {
		BackUpImage backUpImage = backupService.readFromBackUpTable(cloudId,cloudName,
				convertToServerPath(fileElement.getFileCompletePath(), device), fileElement.getFileName(),
				device);
		return backUpImage;
	}
}
