/*
 * Contract for saving a backup batch's activity history under a cloud and user, then listing the
 * history files recorded for a given batch ID.
 */
package com.zallavia.bluvault.backup.service;

import com.zallavia.paracloud.element.BackupBatchElement;
import com.zallavia.paracloud.element.BackupHistoryFileElement;

import java.util.List;

public interface BackupBatchAHService {

	public void saveBackupActivityHistory(int cloudId, String cloudName, String userName,
			BackupBatchElement backupBatchElement);

	public List<BackupHistoryFileElement> loadAllFilesForBatch(int cloudId, String batchID, String cloudName,
			String userName);

}
