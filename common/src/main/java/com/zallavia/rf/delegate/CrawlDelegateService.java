package com.zallavia.rf.delegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zallavia.bluvault.backup.exception.ResourceFunnelException;
import com.zallavia.helper.constant.GeneralHelperConstant;
import com.zallavia.paracloud.element.CrawlDeviceElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.response.CrawlResponseElement;
import com.zallavia.paracloud.util.FileTypeHelper;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcsd.dao.SyncFileDao;
import com.zallavia.rf.to.CrawlResponseAndUpdatedSearchIndexTO;

/**
 * Tells a syncing device what changed on the server between its last successful crawl and the
 * current one, in the user's own space ("ZallaVia", mini cloud id "0") or in one mini cloud
 * ("ZallaVia/&lt;name&gt;"): entries to delete, to download and to rename on the device, and the
 * folders it must not add. A change is a sync record written (its crawl start time) in that window;
 * the latest such record of each entry tells its state. Changes the device itself made are left
 * out.
 */
@Service
public class CrawlDelegateService {

	private static final Logger logger = LogManager.getLogger(CrawlDelegateService.class);

	/** The folder everything synced stands in; the mini clouds are folders in it. */
	private static final String ROOT_FOLDER = "ZallaVia";

	/** The mini cloud id that stands for the user's own space. */
	private static final String USER_SPACE_ID = "0";

	private static final String WINDOWS_OS = "win";

	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	@Autowired
	private SyncFileDao syncFileDao;

	/**
	 * The changes in the user's own space (mini cloud id "0" or none) or in the named mini cloud
	 * between the crawl element's last successful crawl (none: from the start) and its current one
	 * (none: now). Paths come in the device's form: "\" separated for Windows devices, "/" for
	 * mobile and other devices. The crawl changes no search index entries, so the returned list of
	 * them is empty.
	 */
	public CrawlResponseAndUpdatedSearchIndexTO findDeltaDifference(int cloudId, String cloudName, Cloud cloud,
			CrawlDeviceElement crawlDeviceElement, String miniCloudName, String miniCloudId, Device device,
			List<MiniCloudElement> allMiniClouds, boolean isMobile) {
		if (crawlDeviceElement == null) {
			throw new ResourceFunnelException("No crawl details given", 400);
		}
		if (device == null) {
			throw new ResourceFunnelException("Device not found", 400);
		}
		long lastCrawl = parseTimestamp(crawlDeviceElement.getLastsuccessfulCrawlTimeStamp(), 0L);
		long currentCrawl = parseTimestamp(crawlDeviceElement.getCurrentCrawlTimestamp(), System.currentTimeMillis());
		if (currentCrawl < lastCrawl) {
			throw new ResourceFunnelException("The current crawl is older than the last successful one", 400);
		}

		boolean userSpace = StringUtils.isEmpty(miniCloudId) || USER_SPACE_ID.equals(miniCloudId);
		List<BackUpImage> changes;
		if (userSpace) {
			changes = syncBackUpImageDAO.getSyncRecordsChangedBetween(cloudId, device.getUserName(), null, null,
					ROOT_FOLDER, lastCrawl, currentCrawl);
			removeMiniCloudEntries(changes, allMiniClouds);
		} else {
			MiniCloud miniCloud = syncFileDao.getMiniCloudByName(cloudId, miniCloudName);
			if (miniCloud == null) {
				throw new ResourceFunnelException("Mini cloud not found: " + miniCloudName, 404);
			}
			changes = syncBackUpImageDAO.getSyncRecordsChangedBetween(cloudId, null, null, miniCloud,
					ROOT_FOLDER + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + miniCloud.getMiniCloudName(), lastCrawl,
					currentCrawl);
		}

		List<BackUpImage> latest = latestOfEach(changes);
		latest.removeIf(image -> StringUtils.isNotEmpty(device.getDeviceUUID())
				&& device.getDeviceUUID().equals(image.getDeviceUUID()));

		boolean isAndroid = isMobile || device.getOsType() == null
				|| !device.getOsType().toLowerCase().contains(WINDOWS_OS);
		CrawlResponseElement crawlResponse = new CrawlResponseElement();
		addRenames(latest, crawlResponse, currentCrawl, isAndroid);
		for (BackUpImage image : latest) {
			FileElement element = toFileElement(image, currentCrawl, isAndroid);
			if (image.isPresent()) {
				crawlResponse.getDownloadFileList().getFileElementList().add(element);
			} else {
				crawlResponse.getDeletedFileList().getFileElementList().add(element);
			}
		}
		if (userSpace) {
			addMiniCloudFolders(allMiniClouds, crawlResponse, currentCrawl, isAndroid);
		}
		logger.debug("crawl of " + (userSpace ? ROOT_FOLDER : miniCloudName) + " for device " + device.getDeviceUUID()
				+ ": " + crawlResponse.getDownloadFileList().getFileElementList().size() + " to download, "
				+ crawlResponse.getDeletedFileList().getFileElementList().size() + " to delete, "
				+ crawlResponse.getRenameList().getFileElementList().size() + " to rename");

		CrawlResponseAndUpdatedSearchIndexTO result = new CrawlResponseAndUpdatedSearchIndexTO();
		result.setCrawlResponseElement(crawlResponse);
		result.setSearchIndexs(new ArrayList<SearchIndex>());
		return result;
	}

	/** A crawl time in ms; an empty one gives the default, a malformed one is refused. */
	private static long parseTimestamp(String timestamp, long defaultValue) {
		if (StringUtils.isBlank(timestamp)) {
			return defaultValue;
		}
		try {
			return Long.parseLong(timestamp.trim());
		} catch (NumberFormatException e) {
			throw new ResourceFunnelException("Invalid crawl timestamp: " + timestamp, 400);
		}
	}

	/** Drops the entries that lie in a mini cloud: those are crawled with the mini cloud. */
	private static void removeMiniCloudEntries(List<BackUpImage> images, List<MiniCloudElement> miniClouds) {
		if (miniClouds == null || miniClouds.isEmpty()) {
			return;
		}
		Iterator<BackUpImage> iterator = images.iterator();
		while (iterator.hasNext()) {
			String devicePath = iterator.next().getDevicePath();
			for (MiniCloudElement miniCloud : miniClouds) {
				if (miniCloud == null || StringUtils.isEmpty(miniCloud.getMiniCloudName())) {
					continue;
				}
				String miniCloudPath = ROOT_FOLDER + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ miniCloud.getMiniCloudName();
				if (StringUtils.equalsIgnoreCase(devicePath, miniCloudPath) || StringUtils.startsWithIgnoreCase(
						devicePath, miniCloudPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR)) {
					iterator.remove();
					break;
				}
			}
		}
	}

	/** The latest record of each path and name, from records listed latest first. */
	private static List<BackUpImage> latestOfEach(List<BackUpImage> latestFirst) {
		Map<List<String>, BackUpImage> latest = new LinkedHashMap<>();
		for (BackUpImage image : latestFirst) {
			latest.putIfAbsent(Arrays.asList(image.getDevicePath(), image.getFileName()), image);
		}
		return new ArrayList<>(latest.values());
	}

	/**
	 * Moves the renames out of the list into the rename list. A rename writes, at one time and in
	 * one folder, a deleted record for the old name and a present one for the new name with the
	 * same content (or both folders). The element names the new name, and its metaData holds the
	 * old one.
	 */
	private static void addRenames(List<BackUpImage> images, CrawlResponseElement crawlResponse, long currentCrawl,
			boolean isAndroid) {
		List<BackUpImage> renamed = new ArrayList<>();
		for (BackUpImage oldImage : images) {
			if (oldImage.isPresent() || renamed.contains(oldImage)) {
				continue;
			}
			for (BackUpImage newImage : images) {
				if (!newImage.isPresent() || renamed.contains(newImage) || !isRenameOf(newImage, oldImage)) {
					continue;
				}
				FileElement element = toFileElement(newImage, currentCrawl, isAndroid);
				element.setMetaData(oldImage.getFileName());
				crawlResponse.getRenameList().getFileElementList().add(element);
				renamed.add(oldImage);
				renamed.add(newImage);
				break;
			}
		}
		images.removeAll(renamed);
	}

	private static boolean isRenameOf(BackUpImage newImage, BackUpImage oldImage) {
		if (!StringUtils.equals(newImage.getDevicePath(), oldImage.getDevicePath())
				|| StringUtils.equals(newImage.getFileName(), oldImage.getFileName())
				|| newImage.getCrawlStartTimestamp() != oldImage.getCrawlStartTimestamp()
				|| newImage.isFolder() != oldImage.isFolder()) {
			return false;
		}
		return newImage.isFolder() || StringUtils.equals(newImage.getMd5Checksum(), oldImage.getMd5Checksum());
	}

	/**
	 * In the user's own space the device must not add folders named like the mini clouds: those
	 * names stand for the mini clouds (crawled on their own, or closed to the user).
	 */
	private static void addMiniCloudFolders(List<MiniCloudElement> miniClouds, CrawlResponseElement crawlResponse,
			long currentCrawl, boolean isAndroid) {
		if (miniClouds == null) {
			return;
		}
		for (MiniCloudElement miniCloud : miniClouds) {
			if (miniCloud == null || StringUtils.isEmpty(miniCloud.getMiniCloudName())) {
				continue;
			}
			FileElement element = new FileElement();
			element.setFileName(miniCloud.getMiniCloudName());
			element.setFileCompletePath(PathConversionHelper.getDeviceCompatiblePath(ROOT_FOLDER, isAndroid));
			element.setFolder(true);
			element.setExists(true);
			element.setFileUserOwner(miniCloud.getOwner());
			element.setLastModifiedTimestamp(miniCloud.getCreationTimeStamp());
			element.setCrawlTimestamp(currentCrawl);
			crawlResponse.getFilesNotToAddList().getFileElementList().add(element);
		}
	}

	private static FileElement toFileElement(BackUpImage image, long currentCrawl, boolean isAndroid) {
		FileElement element = new FileElement();
		element.setFileName(image.getFileName());
		element.setFileCompletePath(PathConversionHelper.getDeviceCompatiblePath(image.getDevicePath(), isAndroid));
		element.setFolder(image.isFolder());
		element.setExists(image.isPresent());
		element.setMd5checksum(image.getMd5Checksum());
		element.setSize(String.valueOf(image.getSize()));
		element.setLastModifiedTimestamp(image.getLastServerModifiedTime());
		element.setCrawlTimestamp(currentCrawl);
		element.setFileUserOwner(image.getUserName());
		element.setGatewayName(image.getGatewayName());
		if (image.getId() != null) {
			element.setBackupId(image.getId().toString());
		}
		String extension = FilenameUtils.getExtension(image.getFileName());
		if (!image.isFolder() && image.getfSPath() != null
				&& (FileTypeHelper.isImageFile(extension) || FileTypeHelper.isVideoFile(extension))) {
			element.setThumbnailPath("/t/" + ROOT_FOLDER + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
					+ image.getfSPath());
		}
		return element;
	}
}
