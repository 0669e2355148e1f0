/*
 * Classifies a file name by the text after its last dot, checking it against fixed extension lists
 * built once in the static initializer. The video, audio and image checks compare the suffix with
 * its dot and exact case, so "a.MP4" is not a video. The supported check strips the dot and
 * uppercases the suffix before matching. A name without any dot is rejected by every check.
 */
package com.zallavia.bluvault.backup.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class FileTypeHelpper {

	private FileTypeHelpper() {
		
	}
	
	private static final List<String> videoFileExtenstions = new ArrayList<>();
	private static final List<String> audioFileExtenstions;
	private static final List<String> imageFileExtenstions;
	/**
	 * A fixed-size list view over the array, holding upper-case extensions without dots, unlike
	 * the three dotted lower-case lists above.
	 */
	private static final List<Object> supportedFileExtensions;
	static {
		videoFileExtenstions.add(".mp4");
		videoFileExtenstions.add(".3gp");
		videoFileExtenstions.add(".ts");
		videoFileExtenstions.add(".mkv");
		videoFileExtenstions.add(".webm");
		videoFileExtenstions.add(".m4v");
		audioFileExtenstions = new ArrayList<>();
		audioFileExtenstions.add(".wav");
		audioFileExtenstions.add(".mp3");
		imageFileExtenstions = new ArrayList<>();
		imageFileExtenstions.add(".jpg");
		imageFileExtenstions.add(".jpeg");
		imageFileExtenstions.add(".tiff");
		imageFileExtenstions.add(".png");
		Object[] array = new String[]{"AAI", "ART", "AVI", "AVS", "BMP", "BMP2", "BMP3",
				"CIM", "CMYK", "CMYKA", "CR2", "CRW", "DCR", "DCM", "DCX", "DNG", "DIB",
				"EMF", "GIF", "ICO", "JPEG", "JP2", "MPEG", "M2V", "MAT", "PSD", "PS",
				"PS2", "PS3", "PSB", "PNG", "PDF", "RGB", "SHTML", "SVG", "TTF", "TXT", "WMF"};
		supportedFileExtensions = Arrays.asList(array);
	}

	/**
	 * A null name throws NullPointerException at the lastIndexOf call; the same holds for the
	 * other checks.
	 */
	public static boolean isVideoFile(String fileName) {
		boolean isVideoFile = false;
		// Only the last dot counts, so "clip.final.mp4" yields ".mp4", while "notes.mp4.txt"
		// yields ".txt".
		int extensionLocation = fileName.lastIndexOf('.');
		if (extensionLocation == -1) {
			return isVideoFile;
		}
		// The suffix keeps its dot, and a name ending in a dot yields just ".", which matches no
		// entry.
		String fileExtension = fileName.substring(extensionLocation);
		isVideoFile = videoFileExtenstions.contains(fileExtension);
		return isVideoFile;
	}

	public static boolean isAudioFile(String fileName) {
		boolean isAudioFile = false;
		int extensionLocation = fileName.lastIndexOf('.');
		if (extensionLocation == -1) {
			return isAudioFile;
		}
		String fileExtension = fileName.substring(extensionLocation);
		isAudioFile = audioFileExtenstions.contains(fileExtension);
		return isAudioFile;
	}

	public static boolean isImageFile(String fileName) {
		boolean isImageFile = false;
		int extensionLocation = fileName.lastIndexOf('.');
		if (extensionLocation == -1) {
			return isImageFile;
		}
		String fileExtension = fileName.substring(extensionLocation);
		isImageFile = imageFileExtenstions.contains(fileExtension);
		return isImageFile;
	}
	
	public static boolean isSupportedFile(String fileName) {
		boolean isSupportedFile = false;
		int extensionLocation = fileName.lastIndexOf('.');
		if (extensionLocation == -1) {
			return isSupportedFile;
		}
		// supported extensions are stored upper case without the leading dot
		String fileExtension = fileName.substring(extensionLocation + 1).toUpperCase(Locale.ROOT);
		// For example, "scan.pdf" becomes "PDF" and is found, while "archive.zip" becomes "ZIP"
		// and is not.
		isSupportedFile = supportedFileExtensions.contains(fileExtension);
		return isSupportedFile;
	}

}
