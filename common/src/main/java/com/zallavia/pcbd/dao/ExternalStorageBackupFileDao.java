package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.FileRevision;

/**
 * The external-storage side of a cloud: the chunk lists of backed-up files ("backupFile_<cloudId>",
 * id = the BackUpImage id) and of synced files ("syncBackupFile_<cloudId>", id = the FileRevision
 * id), each kept with the user it belongs to; the shared chunks with their reference counts
 * ("chunkDetail_<cloudId>"); and the cloud's settings.
 */
@Repository
public class ExternalStorageBackupFileDao extends BaseDao {

	/** How many records a page or a clean-up batch holds. */
	private static final int BATCH_SIZE = 1000;

	/** The dedup setting under which chunks are shared only among one user's files. */
	private static final String USER_DEDUP = "USER";

	private static final Sort NEWEST_CHUNK_FIRST = Sort.by(Sort.Direction.DESC, "chunkCreatedTime")
			.and(Sort.by(Sort.Direction.DESC, "_id"));

	private static String backupFiles(int cloudId) {
		return collection(cloudId, "backupFile");
	}

	private static String syncFiles(int cloudId) {
		return collection(cloudId, "syncBackupFile");
	}

	private static String chunkDetails(int cloudId) {
		return collection(cloudId, "chunkDetail");
	}

	/** Stores (or replaces) the chunk list of a backed-up file, as belonging to the user. */
	public void saveBackupFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile) {
		saveForUser(backupFiles(cloudId), userName, backupFile);
	}

	/** The chunk list of a backed-up file by its id in text form; null when missing or no id. */
	public BackupFile getBackupFile(int cloudId, String cloudName, String userName, String id) {
		return byId(backupFiles(cloudId), id);
	}

	/** Removes the chunk list of a backed-up file (by its id in text form). */
	public void deleteBackupFile(int cloudId, String cloudName, String userName, String id) {
		if (id != null && ObjectId.isValid(id)) {
			mongoTemplate.remove(query(where("_id").is(new ObjectId(id))), backupFiles(cloudId));
		}
	}

	/** One of the user's backed-up files that reuses the chunks of the file with that id, or null. */
	public BackupFile getBackupFileForDedupBackupId(int cloudId, String cloudName, String userName, String id) {
		return mongoTemplate.findOne(query(where("userName").is(userName).and("dedupBackupId").is(id)),
				BackupFile.class, backupFiles(cloudId));
	}

	/** Counts the user's backed-up files. */
	public long getCountOfTheTable(int cloudId, String cloudName, String userName) {
		return mongoTemplate.count(query(where("userName").is(userName)), backupFiles(cloudId));
	}

	/** One page of the user's backed-up files, skipping skipValue of them. */
	public List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int skipValue) {
		Query query = query(where("userName").is(userName)).with(Sort.by("_id")).skip(Math.max(skipValue, 0))
				.limit(BATCH_SIZE);
		return mongoTemplate.find(query, BackupFile.class, backupFiles(cloudId));
	}

	/** Removes all of the user's backed-up files. */
	public void deleteTableForUser(int cloudId, String cloudName, String userName) {
		mongoTemplate.remove(query(where("userName").is(userName)), backupFiles(cloudId));
	}

	/** The chunk list of a synced file by its revision id in text form; null when missing or no id. */
	public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id) {
		return byId(syncFiles(cloudId), id);
	}

	/** Stores (or replaces) the chunk list of a synced file, as belonging to the user. */
	public void saveSyncFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile) {
		saveForUser(syncFiles(cloudId), userName, backupFile);
	}

	/**
	 * The next batch of the user's synced files, leaving out the given ids (revisions shared with
	 * others), for a clean-up that deletes each batch before asking again.
	 */
	public List<BackupFile> getAllSyncFiles(int cloudId, String cloudName, String userName,
			List<ObjectId> excludedIds) {
		Criteria criteria = where("userName").is(userName);
		if (excludedIds != null && !excludedIds.isEmpty()) {
			criteria.and("_id").nin(excludedIds);
		}
		return mongoTemplate.find(query(criteria).with(Sort.by("_id")).limit(BATCH_SIZE), BackupFile.class,
				syncFiles(cloudId));
	}

	/** Removes synced files by their ids. */
	public void deleteSyncFiles(int cloudId, List<ObjectId> objectIds, String cloudName) {
		if (objectIds == null || objectIds.isEmpty()) {
			return;
		}
		mongoTemplate.remove(query(where("_id").in(objectIds)), syncFiles(cloudId));
	}

	/** One of the user's file revisions that is not among the given ids (shared ones), or null. */
	public FileRevision getSyncFileByUserName(int cloudId, String cloudName, String userName,
			List<ObjectId> excludedIds) {
		Criteria criteria = where("userName").is(userName);
		if (excludedIds != null && !excludedIds.isEmpty()) {
			criteria.and("_id").nin(excludedIds);
		}
		return mongoTemplate.findOne(query(criteria), FileRevision.class, collection(cloudId, "fileRevision"));
	}

	/** Removes a file revision; the synced file's chunk list stays, for its chunks to be released. */
	public void deleteRevision(int cloudId, String cloudName, FileRevision fileRevision) {
		mongoTemplate.remove(query(where("_id").is(fileRevision.getId())), collection(cloudId, "fileRevision"));
	}

	/** The newest chunk detail with that md5, or null. */
	public ChunkDetail getChunkDetailForMd5(int cloudId, String md5) {
		return mongoTemplate.findOne(query(where("md5").is(md5)).with(NEWEST_CHUNK_FIRST), ChunkDetail.class,
				chunkDetails(cloudId));
	}

	/**
	 * The newest chunk detail for a chunk's md5 that a file of the user can use (see
	 * getChunkDetailListForMd5); with referencedOnly only one still referenced (refCount above 0),
	 * as a stored chunk is no longer kept once nothing references it. Null when there is none.
	 */
	public ChunkDetail getChunkDetailForMd5ForRestore(int cloudId, String md5, String dedup, String userName,
			boolean referencedOnly, boolean caseInsensitiveCheck) {
		return mongoTemplate.findOne(
				query(chunkCriteria(md5, dedup, userName, referencedOnly, caseInsensitiveCheck))
						.with(NEWEST_CHUNK_FIRST),
				ChunkDetail.class, chunkDetails(cloudId));
	}

	/**
	 * The chunk details for a chunk's md5 that a file of the user can use, newest first: with dedup
	 * "USER" only the user's own (the user name compared exactly, or ignoring case with
	 * caseInsensitiveCheck), with any other dedup setting all of them; with referencedOnly only
	 * those still referenced.
	 */
	public List<ChunkDetail> getChunkDetailListForMd5(int cloudId, String md5, String dedup, String userName,
			boolean referencedOnly, boolean caseInsensitiveCheck) {
		return mongoTemplate.find(
				query(chunkCriteria(md5, dedup, userName, referencedOnly, caseInsensitiveCheck))
						.with(NEWEST_CHUNK_FIRST),
				ChunkDetail.class, chunkDetails(cloudId));
	}

	/** The newest chunk detail of the user for that md5 (user name ignoring case with caseInsensitiveCheck), or null. */
	public ChunkDetail getChunkDetailForMd5AndUserName(int cloudId, String md5, String userName,
			boolean caseInsensitiveCheck) {
		return mongoTemplate.findOne(
				query(chunkCriteria(md5, USER_DEDUP, userName, false, caseInsensitiveCheck)).with(NEWEST_CHUNK_FIRST),
				ChunkDetail.class, chunkDetails(cloudId));
	}

	/**
	 * Stores a chunk detail (a new one gets its id). When ChunkDetail carries a @Version, a copy
	 * changed meanwhile by someone else is refused with OptimisticLockingFailureException.
	 */
	public void saveChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		mongoTemplate.save(chunkDetail, chunkDetails(cloudId));
	}

	/** Stores the changes (the reference count) of a chunk detail, with the same version check as saveChunkDetail. */
	public void updateChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		saveChunkDetail(cloudId, chunkDetail);
	}

	/** The cloud's settings, or null. */
	public CloudSettings getCloudSettings(int cloudId) {
		return mongoTemplate.findOne(new Query(), CloudSettings.class, collection(cloudId, "cloudSettings"));
	}

	private BackupFile byId(String collectionName, String id) {
		if (id == null || !ObjectId.isValid(id)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(id), BackupFile.class, collectionName);
	}

	/** Saves the file's record with the user it belongs to written into it. */
	private void saveForUser(String collectionName, String userName, BackupFile backupFile) {
		Document stored = new Document();
		mongoTemplate.getConverter().write(backupFile, stored);
		stored.put("userName", userName);
		mongoTemplate.save(stored, collectionName);
	}

	private static Criteria chunkCriteria(String md5, String dedup, String userName, boolean referencedOnly,
			boolean caseInsensitiveCheck) {
		Criteria criteria = where("md5").is(md5);
		if (USER_DEDUP.equalsIgnoreCase(dedup)) {
			if (caseInsensitiveCheck && userName != null) {
				criteria.and("userName")
						.regex(Pattern.compile("^" + Pattern.quote(userName) + "$", Pattern.CASE_INSENSITIVE));
			} else {
				criteria.and("userName").is(userName);
			}
		}
		if (referencedOnly) {
			criteria.and("refCount").gt(0);
		}
		return criteria;
	}
}
