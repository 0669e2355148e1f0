package com.zallavia.paracloud.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Relative paths under which stored files are kept inside a cloud's storage folders.
 */
public final class PathGenerator {

	private static final DateTimeFormatter DAY_FOLDERS = DateTimeFormatter.ofPattern("yyyy/MM/dd");

	private PathGenerator() {
	}

	/**
	 * The path of stored content, taken from its MD5 so the same content always maps to the same
	 * path: "9e107d9d372bb6826bd81d3542a419d6" gives "9e/10/9e107d9d372bb6826bd81d3542a419d6".
	 * Without an MD5 (no content, as for folders) the path is null.
	 */
	public static String getFsPath(String md5) {
		if (md5 == null || md5.isEmpty()) {
			return null;
		}
		if (md5.length() < 4) {
			return md5;
		}
		return md5.substring(0, 2) + "/" + md5.substring(2, 4) + "/" + md5;
	}

	/** The folder of media files stored today, as "2024/05/17". */
	public static String getFsPathForMediaFiles() {
		return LocalDate.now().format(DAY_FOLDERS);
	}
}
