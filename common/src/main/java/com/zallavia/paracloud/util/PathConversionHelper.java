package com.zallavia.paracloud.util;

/**
 * Converts folder paths between the form a device sends and the form the server stores. The
 * server form uses "/" between names. Android (and other "/"-using) devices already send it;
 * Windows devices use "\".
 */
public final class PathConversionHelper {

	private static final char SERVER_SEPARATOR = '/';
	private static final char WINDOWS_SEPARATOR = '\\';

	private PathConversionHelper() {
	}

	/** The server form of a device path: for Windows devices every "\" becomes "/". Null stays null. */
	public static String getServerCompatiblePath(String path, boolean isAndroid) {
		if (path == null || isAndroid) {
			return path;
		}
		return path.replace(WINDOWS_SEPARATOR, SERVER_SEPARATOR);
	}

	/** The device form of a stored path: for Windows devices every "/" becomes "\". Null stays null. */
	public static String getDeviceCompatiblePath(String path, Boolean isAndroid) {
		if (path == null || Boolean.TRUE.equals(isAndroid)) {
			return path;
		}
		return path.replace(SERVER_SEPARATOR, WINDOWS_SEPARATOR);
	}
}
