/*
 * Carries one backup element together with a flag saying whether its backup is a conflict case;
 * both values can be replaced later through setters.
 */
package com.zallavia.bluvault.backup.to;

import com.zallavia.paracloud.element.BackupElement;

public class BackupRequestTO {

	private BackupElement backupElement;
	/**
	 * The false initializer is always overwritten, because the only constructor assigns the flag.
	 */
	private boolean isConflict = false;

	public BackupRequestTO(BackupElement backupElement, boolean isConflict) {
		this.backupElement = backupElement;
		this.isConflict = isConflict;
	}

	public BackupElement getBackupElement() {
		return backupElement;
	}

	public void setBackupElement(BackupElement backupElement) {
		this.backupElement = backupElement;
	}

	public boolean isConflict() {
		return isConflict;
	}

	public void setConflict(boolean isConflict) {
		this.isConflict = isConflict;
	}

}
