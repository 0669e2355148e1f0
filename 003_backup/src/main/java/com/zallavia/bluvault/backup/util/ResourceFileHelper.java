/*
 * Deletes the plain files directly inside a directory, leaving subdirectories and their contents
 * untouched. It raises an exception when the listing fails or a file survives deletion.
 */
package com.zallavia.bluvault.backup.util;

import com.zallavia.bluvault.backup.exception.ParacloudBackupException;

import java.io.File;

public final class ResourceFileHelper {

	private ResourceFileHelper() {
		
	}
	
	public static void deleteAllChildFilesExcludingDirectories(File parentDir) {
		
		if (!parentDir.exists())
			return;

		File[] files = parentDir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read.
		if (files == null) {
			throw new ParacloudBackupException("Security Exception", 500);
		}

		for (File file : files) {
			// A failed delete only throws if the file still exists, so a file that vanished
			// meanwhile is tolerated.
			if (!file.isDirectory() && !file.delete() && file.exists()) {
				throw new ParacloudBackupException("Failed to clear directory",
						500);
			}
		}
	}
}
