package com.zallavia.paracloud.util;

import java.io.File;

import com.zallavia.paracloud.constant.PCHelperConstant;

/**
 * Checks, before a file is stored, that the cloud stays within its allowed size and that the
 * file system has room for the file. A cloud's data lies in the folder named after it under the
 * mount point.
 */
public final class DiskSpaceHelper {

	private DiskSpaceHelper() {
	}

	/**
	 * True when the bytes already stored for the cloud plus the new file's size stay within
	 * allowedBytes, and the file system of the cloud's folder has at least that many bytes free.
	 */
	public static boolean isEnoughSpaceAvailable(String cloudName, long size, long allowedBytes) {
		File cloudFolder = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint(), cloudName);
		long usedBytes = cloudFolder.isDirectory() ? org.apache.commons.io.FileUtils.sizeOfDirectory(cloudFolder) : 0L;
		if (usedBytes + size > allowedBytes) {
			return false;
		}
		return freeBytes(cloudFolder) >= size;
	}

	/** The usable bytes of the file system holding the folder, or of its nearest existing parent. */
	private static long freeBytes(File folder) {
		File existing = folder.getAbsoluteFile();
		while (existing != null && !existing.exists()) {
			existing = existing.getParentFile();
		}
		return existing == null ? 0L : existing.getUsableSpace();
	}
}
