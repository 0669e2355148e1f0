package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackupLog;

/**
 * The logs agents send for their backup batches (a log's id is its batch's id).
 */
@Repository
public class BackupLogsDao extends BaseDao {

	/** Saves by id, so a later log for the same batch rewrites it. */
	public void saveBackupLog(int cloudId, String cloudName, BackupLog backupLog) {
		mongoTemplate.save(backupLog, collection(cloudId, "backupLog"));
	}
}
