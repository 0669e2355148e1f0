/*
 * Converts media records between the stored MediaImage form and the MediaElement transfer form,
 * field by field, in both directions and for whole lists. Each single-object converter returns
 * null for null input, while the list converter returns an empty list. The two directions are not
 * symmetric: elements gain client data and owner names, and images gain a server modification
 * time.
 */
package com.zallavia.pmm.util;

import com.zallavia.paracloud.element.MediaElement;
import com.zallavia.pcbd.domain.MediaImage;

import java.util.ArrayList;
import java.util.List;

public class MediaObjectUtils {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private MediaObjectUtils() {
		super();
	}

	public static MediaElement convertMediaImageToMediaElement(MediaImage mediaImage, String clientData) {
		MediaElement mediaElement = null;
		if (mediaImage != null) {
			mediaElement = new MediaElement();
			mediaElement.setClientData(clientData);
			// Every converted element is marked as existing, and its shared timestamp is always
			// left unset.
			mediaElement.setExists(true);
			mediaElement.setFolder(mediaImage.isFolder());
			mediaElement.setExtension(mediaImage.getExtension());
			mediaElement.setFileCompletePath(mediaImage.getClientFilePath());
			mediaElement.setFileName(mediaImage.getFileName());
			mediaElement.setFileSystemPath(mediaImage.getFileSystemPath());
			mediaElement.setLastModifiedTimestamp(mediaImage.getLastClientModifiedTime());
			mediaElement.setMd5checksum(mediaImage.getMd5Checksum());
			mediaElement.setMediaType(mediaImage.getMediaType());
			mediaElement.setMetaData(mediaImage.getMetaData());
			mediaElement.setSharedTimeStamp(null);
			mediaElement.setSize(String.valueOf(mediaImage.getSize()));
			mediaElement.setThumbnailPath(mediaImage.getThumbNailPath());
			mediaElement.setFileUserOwner(mediaImage.getUserName());
			// A missing device gives a null device owner instead of a NullPointerException.
			mediaElement.setFileDeviceOwner(mediaImage.getDevice() == null ? null : mediaImage.getDevice().getDeviceName());
		}
		return mediaElement;
	}

	public static MediaImage convertMediaElementToMediaImage(MediaElement mediaElement) {
		MediaImage mediaImage = null;
		if (mediaElement != null) {
			mediaImage = new MediaImage();
			// Client data and the owner fields are not carried back onto the image.
			mediaImage.setClientData(null);
			mediaImage.setFolder(mediaElement.isFolder());
			mediaImage.setExtension(mediaElement.getExtension());
			mediaImage.setClientFilePath(mediaElement.getFileCompletePath());
			mediaImage.setFileName(mediaElement.getFileName());
			mediaImage.setFileSystemPath(mediaElement.getFileSystemPath());
			// The server time is set to the moment of conversion in epoch milliseconds, while the
			// client's own timestamp is copied separately.
			mediaImage.setLastServerModifiedTime(System.currentTimeMillis());
			mediaImage.setLastClientModifiedTime(mediaElement.getLastModifiedTimestamp());
			mediaImage.setMd5Checksum(mediaElement.getMd5checksum());
			mediaImage.setMediaType(mediaElement.getMediaType());
			mediaImage.setMetaData(mediaElement.getMetaData());
			mediaImage.setSize(Double.valueOf(mediaElement.getSize()));
			mediaImage.setThumbNailPath(mediaElement.getThumbnailPath());
		}
		return mediaImage;
	}

	public static List<MediaElement> convertMediaImageListToMediaElementList(List<MediaImage> mediaImageList) {
		List<MediaElement> mediaElemList = new ArrayList<>();
		// Null or empty input yields a new empty list, never null.
		if(mediaImageList != null && !mediaImageList.isEmpty()) {
			for(MediaImage mediaImage: mediaImageList) {
				// Each image's device user name becomes the element's client data; records
				// registered from the upload folder have no device and give none.
				mediaElemList.add(convertMediaImageToMediaElement(mediaImage,
						mediaImage.getDevice() == null ? null : mediaImage.getDevice().getUserName()));
			}
		}
		return mediaElemList;
	}

}
