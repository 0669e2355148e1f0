package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;
import org.bson.types.ObjectId;

/**
 * The file history of one backup batch (keyed by the batch id): the files the agent reported, with
 * their status and failure reason.
 */
public class BackupAHBatch {

	private ObjectId backupAHBatchId;
	private List<BackupHistoryFileInfo> backUpHistoryFileInfosList = new ArrayList<>();

	public ObjectId getBackupAHBatchId() {
		return backupAHBatchId;
	}

	public void setBackupAHBatchId(ObjectId backupAHBatchId) {
		this.backupAHBatchId = backupAHBatchId;
	}

	public List<BackupHistoryFileInfo> getBackUpHistoryFileInfosList() {
		return backUpHistoryFileInfosList;
	}
}
