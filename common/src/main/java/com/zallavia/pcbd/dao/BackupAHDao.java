package com.zallavia.pcbd.dao;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackupAHBatch;

/**
 * The file history of backup batches: one record per batch (keyed by backupAHBatchId) holding the
 * files the agent reported, and the user it belongs to.
 */
@Repository
public class BackupAHDao extends BaseDao {

	private static final String BACKUP_AH_BATCH = "backupAHBatch";

	/**
	 * Adds the reported files to the batch's record, creating it on the first report, and notes the
	 * user the batch belongs to.
	 */
	public void saveBackupActivityHistory(int cloudId, String cloudName, String userName, BackupAHBatch backupAHBatch) {
		Query query = new Query(Criteria.where("backupAHBatchId").is(backupAHBatch.getBackupAHBatchId()));
		Update update = new Update().set("userName", userName).push("backUpHistoryFileInfosList")
				.each(backupAHBatch.getBackUpHistoryFileInfosList().toArray());
		mongoTemplate.upsert(query, update, BackupAHBatch.class, collection(cloudId, BACKUP_AH_BATCH));
	}

	/** The file history of the batch with that id, or null. */
	public BackupAHBatch loadAllFiles(int cloudId, String batchId, String cloudName, String userName) {
		if (batchId == null || !ObjectId.isValid(batchId)) {
			return null;
		}
		Query query = new Query(Criteria.where("backupAHBatchId").is(new ObjectId(batchId)));
		return mongoTemplate.findOne(query, BackupAHBatch.class, collection(cloudId, BACKUP_AH_BATCH));
	}

	/** Removes the file history of every batch of the user. */
	public void deleteAllActivityForUser(int cloudId, String cloudName, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName));
		mongoTemplate.remove(query, collection(cloudId, BACKUP_AH_BATCH));
	}
}
