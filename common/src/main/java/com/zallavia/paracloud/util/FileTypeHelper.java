package com.zallavia.paracloud.util;

import java.util.Locale;

import com.zallavia.bluvault.backup.util.FileTypeHelpper;

/**
 * File kinds by bare extension ("jpg", no dot). Hands the extension, as ".jpg" in lower case, to
 * {@link FileTypeHelpper}, which works on file names.
 */
public final class FileTypeHelper {

	private FileTypeHelper() {
	}

	public static boolean isImageFile(String extension) {
		return FileTypeHelpper.isImageFile(asFileName(extension));
	}

	public static boolean isVideoFile(String extension) {
		return FileTypeHelpper.isVideoFile(asFileName(extension));
	}

	public static boolean isAudioFile(String extension) {
		return FileTypeHelpper.isAudioFile(asFileName(extension));
	}

	private static String asFileName(String extension) {
		return "." + String.valueOf(extension).toLowerCase(Locale.ROOT);
	}
}
