package com.zallavia.paracloud.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date texts shown to users.
 */
public final class DateUtil {

	private static final String DD_MMM_YYYY = "dd-MMM-yyyy HH:mm:ss";

	private DateUtil() {
	}

	/** The time in the form "17-May-2024 14:03:09", in this machine's time zone. */
	public static String getDateInddMMMyyyy(long timestamp) {
		return new SimpleDateFormat(DD_MMM_YYYY).format(new Date(timestamp));
	}
}
