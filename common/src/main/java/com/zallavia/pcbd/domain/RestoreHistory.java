/*
 * Extends BackupBatch with the restore's own details. Each is a plain value set on its own, and
 * none is checked or derived here.
 */
package com.zallavia.pcbd.domain;

/**
 * The history record of a restore: the restore batch's properties (copied from its BackupBatch,
 * id included) plus where, by whom and to which device it was restored.
 */
public class RestoreHistory extends BackupBatch {

	private String restoreFolder;
	private String restoreByUserName;
	private String restoreByDeviceName;
	/**
	 * The restoring device's UUID sits beside its name, and each is set independently, so nothing
	 * here keeps the two in step.
	 */
	private String restoreByDeviceUUID;
	/**
	 * Kept as text rather than a number, so summing or comparing restored sizes means parsing them
	 * first.
	 */
	private String restoredSize;
	private String destFolder;
	/**
	 * A primitive boolean, so a record built without setting it reads as false.
	 */
	private boolean restoredInDiffPath;

	public String getRestoreFolder() {
		return restoreFolder;
	}

	public void setRestoreFolder(String restoreFolder) {
		this.restoreFolder = restoreFolder;
	}

	public String getRestoreByUserName() {
		return restoreByUserName;
	}

	public void setRestoreByUserName(String restoreByUserName) {
		this.restoreByUserName = restoreByUserName;
	}

	public String getRestoreByDeviceName() {
		return restoreByDeviceName;
	}

	public void setRestoreByDeviceName(String restoreByDeviceName) {
		this.restoreByDeviceName = restoreByDeviceName;
	}

	public String getRestoreByDeviceUUID() {
		return restoreByDeviceUUID;
	}

	public void setRestoreByDeviceUUID(String restoreByDeviceUUID) {
		this.restoreByDeviceUUID = restoreByDeviceUUID;
	}

	public String getRestoredSize() {
		return restoredSize;
	}

	public void setRestoredSize(String restoredSize) {
		this.restoredSize = restoredSize;
	}

	public String getDestFolder() {
		return destFolder;
	}

	public void setDestFolder(String destFolder) {
		this.destFolder = destFolder;
	}

	public boolean isRestoredInDiffPath() {
		return restoredInDiffPath;
	}

	public void setRestoredInDiffPath(boolean restoredInDiffPath) {
		this.restoredInDiffPath = restoredInDiffPath;
	}
}
