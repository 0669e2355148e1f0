package com.zallavia.pcbd.dao;

import org.bson.Document;
import org.springframework.stereotype.Repository;

/**
 * The queue of chunk files to remove from external storage: chunk name, owner and md5 checksum.
 */
@Repository
public class DeleteExternalStorageDao extends BaseDao {

	/** Queues the chunk file for removal. */
	public void insertBackupFileForDeletion(int cloudId, String chunkFileName, String userName, String md5) {
		Document entry = new Document("chunkFileName", chunkFileName).append("userName", userName)
				.append("md5", md5).append("timestamp", System.currentTimeMillis());
		mongoTemplate.insert(entry, collection(cloudId, "deleteExternalStorage"));
	}
}
