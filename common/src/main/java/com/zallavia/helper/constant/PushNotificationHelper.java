package com.zallavia.helper.constant;

import com.zallavia.paracloud.constant.PCActionTypes;

/**
 * Display texts of notifications. A notification's action is an activity action type.
 */
public final class PushNotificationHelper {

	private PushNotificationHelper() {
	}

	/** The text shown for a notification of the given action, or "" for an unknown action. */
	public static String getCurrentStatus(int action) {
		return PCActionTypes.getActionType(action);
	}
}
