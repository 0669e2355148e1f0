/*
 * Static mappers between stored BackUpImage records and the element types exchanged with devices.
 * Outbound conversions build new FileElement or BackupElement objects and pass device paths
 * through PathConversionHelper for the target platform. Inbound conversions fill a BackUpImage
 * supplied by the caller, stamp the current server time and take presence, status, storage path
 * and base-backup flag from the arguments. The private constructor keeps the class from being
 * instantiated.
 */
package com.zallavia.bluvault.backup.util;

import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.util.PathConversionHelper;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

import java.util.ArrayList;
import java.util.List;

public final class ObjectConversionHelper {
	private ObjectConversionHelper() {

	}

	/**
	 * A null or empty input gives an empty list, and null entries inside the list are skipped
	 * rather than producing empty elements.
	 */
	public static List<FileElement> convertBackUpImageListToFileElementList(List<BackUpImage> filesNotToUpload,
			Boolean isAndroidDevice, boolean backupIdEnabled) {
		List<FileElement> filesNotToUploadFileElements = new ArrayList<>();
		if (filesNotToUpload == null || filesNotToUpload.isEmpty()) {
			return filesNotToUploadFileElements;
		}
		for (BackUpImage backUpImage : filesNotToUpload) {
			if (backUpImage != null) {
				FileElement element = new FileElement();
				element.setFileCompletePath(PathConversionHelper
						.getDeviceCompatiblePath(backUpImage.getDevicePath(), isAndroidDevice));
				element.setFileName(backUpImage.getFileName());
				element.setExists(backUpImage.isPresent());
				element.setFolder(backUpImage.isFolder());
				element.setLastModifiedTimestamp(backUpImage.getLastClientModifiedTime());
				element.setMd5checksum(backUpImage.getMd5Checksum());
				// FileElement carries size as text, so the numeric size is turned into its decimal
				// string.
				element.setSize(String.valueOf(backUpImage.getSize()));
				// The backup id is only set when the flag is on, and then each image must have a
				// non-null id or toString throws.
				if (backupIdEnabled) {
					element.setBackupId(backUpImage.getId().toString());
				}
				// Metadata is set to the four-letter text "null", not to a Java null reference.
				element.setMetaData("null");
				element.setFileUserOwner(backUpImage.getUserName());
				filesNotToUploadFileElements.add(element);
			}
		}
		return filesNotToUploadFileElements;
	}

	public static BackupElement convertBackUpImageToBackupElement(BackUpImage backUpImage, Boolean isAndroidDevice) {
		BackupElement element = new BackupElement();
		// A null image yields a new empty element rather than null, so callers always get an
		// object back.
		if (backUpImage == null) {
			return element;
		}
		element.setFileCompletePath(
				PathConversionHelper.getDeviceCompatiblePath(backUpImage.getDevicePath(), isAndroidDevice));
		element.setFileName(backUpImage.getFileName());
		element.setPresent(backUpImage.isPresent());
		element.setFolder(backUpImage.isFolder());
		element.setLastClientModifiedTime(backUpImage.getLastClientModifiedTime());
		element.setMd5Checksum(backUpImage.getMd5Checksum());
		element.setSize(backUpImage.getSize());
		element.setBaseBackup(backUpImage.isBaseBackup());
		return element;
	}

	/**
	 * Copies path, name, folder flag, checksum, size and client time from the old record into the
	 * target, but presence, status, storage path and base flag come from the arguments; unlike the
	 * overload below, the user name is not set.
	 */
	public static void convertToBackUpImage(BackUpImage backUpImageold, String regID, BackUpImage backUpImageDeleted,
			Device device, boolean isBaseBackupFolder, String fsPath, String status, boolean present) {

		long timeMilliSec = System.currentTimeMillis();
		backUpImageDeleted.setDevicePath(backUpImageold.getDevicePath());
		backUpImageDeleted.setFileName(backUpImageold.getFileName());
		backUpImageDeleted.setDeviceUUID(device.getDeviceUUID());
		backUpImageDeleted.setLastServerModifiedTime(timeMilliSec);
		backUpImageDeleted.setFolder(backUpImageold.isFolder());
		backUpImageDeleted.setMd5Checksum(backUpImageold.getMd5Checksum());
		backUpImageDeleted.setPresent(present);
		backUpImageDeleted.setfSPath(fsPath);
		backUpImageDeleted.setStatus(status);
		backUpImageDeleted.setLastClientModifiedTime(backUpImageold.getLastClientModifiedTime());
		backUpImageDeleted.setBaseBackup(isBaseBackupFolder);
		backUpImageDeleted.setSize(backUpImageold.getSize());

	}

	/**
	 * Fills the target from a device-supplied element; the path is stored as received without
	 * platform conversion, and the user name comes from the device.
	 */
	public static void convertToBackUpImage(BackupElement fileElement, String regID, BackUpImage backUpImage,
			Device device, boolean isBaseBackupFolder, String fsPath, String status) {
		long timeMilliSec = System.currentTimeMillis();
		backUpImage.setDevicePath(fileElement.getFileCompletePath());
		backUpImage.setFileName(fileElement.getFileName());
		backUpImage.setDeviceUUID(device.getDeviceUUID());
		backUpImage.setLastServerModifiedTime(timeMilliSec);
		backUpImage.setFolder(fileElement.isFolder());
		backUpImage.setMd5Checksum(fileElement.getMd5Checksum());
		backUpImage.setPresent(fileElement.isPresent());
		backUpImage.setfSPath(fsPath);
		backUpImage.setStatus(status);
		backUpImage.setLastClientModifiedTime(fileElement.getLastClientModifiedTime());
		backUpImage.setBaseBackup(isBaseBackupFolder);
		backUpImage.setSize(fileElement.getSize());
		backUpImage.setUserName(device.getUserName());
	}

}
