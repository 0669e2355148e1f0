package com.zallavia.paracloud.constant;

/**
 * The kinds of action written to the activity (audit) history, each stored as its int value.
 */
public enum PCActionTypes {

	FILE_UPLOAD(1, "File Upload"),
	FOLDER_CREATE(2, "Folder Create"),
	FILE_RESTORE(3, "File Restore"),
	FILE_DOWNLOAD(4, "File Download"),
	FILE_DELETE_PERMANENT(5, "File Permanent Delete"),
	FILE_COPY(6, "File Copy"),
	FILE_CUT_PASTE(7, "File Move"),
	FILE_UPLOAD_FAILED(8, "File Upload Failed"),
	FILE_BACKUP(9, "File Backup"),
	FOLDER_DELETE(10, "Folder Delete"),
	DRIVE_DELETE(11, "Drive Delete"),
	AGENT_FILE_DELETE(12, "Agent File Delete"),
	FILE_DELETE(13, "File Delete"),
	CLOUD_CREATE(101, "Cloud Create"),
	CLOUD_DELETE(102, "Cloud Delete"),
	MINI_CLOUD_UPDATE(103, "Mini Cloud Update"),
	MINI_CLOUD_ASSIGN(104, "Mini Cloud Assign"),
	MINI_CLOUD_REVOKED(105, "Mini Cloud Revoke"),
	BACKUP_POLICY_UPDATE(106, "Backup Policy Update"),
	AUDIT_SAVE(107, "Activity"),
	IMPORT_ACTIVITY_HISTORY_EXCEL(108, "Activity History Export"),
	UNUSUAL_ACTIVITY(112, "Unusual Activity"),
	UNUSUAL_ACTIVITY_ACTION(113, "Unusual Activity Action"),
	FILE_VIEW(115, "File View");

	private final int actionTypeValue;
	private final String displayName;

	PCActionTypes(int actionTypeValue, String displayName) {
		this.actionTypeValue = actionTypeValue;
		this.displayName = displayName;
	}

	public int getActionTypeValue() {
		return actionTypeValue;
	}

	/**
	 * The display name of the action type stored as the given value, or an empty string when no
	 * type has that value.
	 */
	public static String getActionType(int actionTypeValue) {
		for (PCActionTypes type : values()) {
			if (type.actionTypeValue == actionTypeValue) {
				return type.displayName;
			}
		}
		return "";
	}
}
