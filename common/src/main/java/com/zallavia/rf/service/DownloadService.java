package com.zallavia.rf.service;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zallavia.bluvault.backup.exception.ResourceFunnelException;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.dao.ConsolidatedImageDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.MiniCloudDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;

/**
 * Streams synced files from the store: a file's content (with its type, size and MD5) or its
 * thumbnail, found by the path a device gives, and the content of a file of the older sync store
 * for the mobile download. Stored content lies at the cloud's folder base path plus
 * "ZallaVia/&lt;fSPath&gt;", thumbnails (PNG) at the same place under the thumbnail base path.
 */
@Service
public class DownloadService {

	/** The folder every synced path starts with, and the stored content lies under. */
	private static final String ROOT_FOLDER = "ZallaVia";
	/** Device OS types containing this (ignoring case) send paths with "\". */
	private static final String WINDOWS_OS = "win";
	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	private static final String THUMBNAIL_CONTENT_TYPE = "image/png";
	private static final String FILE_NOT_FOUND = "File not found";
	private static final String THUMBNAIL_NOT_FOUND = "Thumbnail not found";
	private static final String INVALID_PATH = "Invalid path";

	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	@Autowired
	private MiniCloudDao miniCloudDao;

	@Autowired
	private ConsolidatedImageDao consolidatedImageDao;

	@Autowired
	private FileRevisionDao fileRevisionDao;

	@Autowired
	private CloudConfigRegistry registry;

	/**
	 * The synced file at the device's path ("ZallaVia/...", inside a mini cloud or the device user's
	 * own), as [BufferedInputStream content, String content type, String size in bytes, String MD5].
	 *
	 * @throws ResourceFunnelException 400 for a path without folder, 404 when no such file or
	 *                                 content exists
	 */
	public List<Object> downloadFile(int cloudId, String cloudName, String relativePath, Device device)
			throws IOException {
		BackUpImage backUpImage = findFile(cloudId, cloudName, relativePath, device);
		File file = storedFile(registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName),
				backUpImage.getfSPath(), FILE_NOT_FOUND);
		String contentType = URLConnection.guessContentTypeFromName(backUpImage.getFileName());
		List<Object> result = new ArrayList<>();
		result.add(new BufferedInputStream(new FileInputStream(file)));
		result.add(contentType == null ? DEFAULT_CONTENT_TYPE : contentType);
		result.add(String.valueOf(file.length()));
		result.add(backUpImage.getMd5Checksum());
		return result;
	}

	/**
	 * The thumbnail of the synced file at the device's path, as [BufferedInputStream content, String
	 * content type, String size in bytes].
	 *
	 * @throws ResourceFunnelException 400 for a path without folder, 404 when no such file or
	 *                                 thumbnail exists
	 */
	public List<Object> downloadDODFile(int cloudId, String cloudName, String relativePath, Device device)
			throws IOException {
		BackUpImage backUpImage = findFile(cloudId, cloudName, relativePath, device);
		File thumbnail = storedFile(registry.get(cloudId).getPropertyFileValueZallaviaThumbnailsBasePath(cloudName),
				backUpImage.getfSPath(), THUMBNAIL_NOT_FOUND);
		List<Object> result = new ArrayList<>();
		result.add(new BufferedInputStream(new FileInputStream(thumbnail)));
		result.add(THUMBNAIL_CONTENT_TYPE);
		result.add(String.valueOf(thumbnail.length()));
		return result;
	}

	/**
	 * The content of the user's present file at the path and name in the older sync store (its
	 * consolidated image's latest revision).
	 *
	 * @throws ResourceFunnelException 404 when no such file or content exists
	 */
	public BufferedInputStream downloadFile(int cloudId, String userName, String cloudName, String folderPath,
			String fileName) throws IOException {
		ConsolidatedImage consolidatedImage = consolidatedImageDao.getExistingConsolidatedImageDBRecordByDevicePath(
				cloudId, userName, cloudName, folderPath, fileName);
		if (consolidatedImage == null || consolidatedImage.isFolder()) {
			throw new ResourceFunnelException(FILE_NOT_FOUND, 404);
		}
		FileRevision fileRevision = fileRevisionDao.getLatestRevision(cloudId, cloudName, consolidatedImage.getId());
		if (fileRevision == null) {
			throw new ResourceFunnelException(FILE_NOT_FOUND, 404);
		}
		File file = storedFile(registry.get(cloudId).getPropertyFileValueZallaviaFolderBasePath(cloudName),
				fileRevision.getfSPath(), FILE_NOT_FOUND);
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * The present synced file at the device's path: looked up by the mini cloud when the folder
	 * under "ZallaVia" is one, otherwise among the device user's files.
	 */
	private BackUpImage findFile(int cloudId, String cloudName, String relativePath, Device device) {
		String path = relativePath;
		if (device.getOsType().toLowerCase().contains(WINDOWS_OS)) {
			path = path.replace('\\', '/');
		}
		int separator = path.lastIndexOf(GeneralHelperConstant.CLOUD_PATH_SEPARATOR);
		if (separator <= 0) {
			throw new ResourceFunnelException(INVALID_PATH, 400);
		}
		String devicePath = path.substring(0, separator);
		String fileName = path.substring(separator + 1);
		String[] folders = devicePath.split(GeneralHelperConstant.CLOUD_PATH_SEPARATOR);
		MiniCloud miniCloud = null;
		if (folders.length > 1) {
			miniCloud = miniCloudDao.getMiniCloudByName(cloudId, cloudName, folders[1]);
		}
		BackUpImage backUpImage;
		if (miniCloud != null) {
			backUpImage = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePath(cloudId, "", cloudName,
					devicePath, fileName, null, miniCloud);
		} else {
			backUpImage = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePath(cloudId, device.getUserName(),
					cloudName, devicePath, fileName, null, null);
		}
		if (backUpImage == null || backUpImage.isFolder()) {
			throw new ResourceFunnelException(FILE_NOT_FOUND, 404);
		}
		return backUpImage;
	}

	private static File storedFile(String basePath, String fSPath, String notFoundMessage) {
		if (StringUtils.isEmpty(fSPath)) {
			throw new ResourceFunnelException(notFoundMessage, 404);
		}
		File file = new File(basePath + ROOT_FOLDER + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fSPath);
		if (!file.isFile()) {
			throw new ResourceFunnelException(notFoundMessage, 404);
		}
		return file;
	}
}
