package com.zallavia.paracloud.constant;

/**
 * Constants of the sync and backup parts: status texts stored on records (the enum names) and
 * device name markers.
 */
public final class CPHelperConstant {

	/** Backup devices of SharePoint sites have names ending with this text. */
	public static final String MICROSOFT_SHAREPOINT_DEVICE = "Microsoft SharePoint";

	/** Status of a file revision. */
	public enum REVISION_STATUS {
		ADDED, MODIFIED, DELETED, RESTORED
	}

	/** Status of a backup run as shown in the backup activity history. */
	public enum BACKUP_STATUS {
		ABORTED
	}

	/** Status of an action queued for a device. */
	public enum EVENTHUB_ACTION_STATUS {
		CREATED
	}

	/** Kind of a user-defined backup folder. */
	public enum FOLDER_TYPE {
		EXCLUSION, INCLUSION
	}

	private CPHelperConstant() {
	}
}
