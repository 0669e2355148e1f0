package com.zallavia.pcbd.dao;

import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackupAttempt;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupLog;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.User;

/**
 * The backup and restore batches of a cloud's devices, with their attempts, logs and restore
 * history, the ransomware sample (decoy) files that listings leave out, and the restore records
 * kept per restore batch.
 */
@Repository
public class BackupBatchDao extends BaseDao {

	private static final String BACKUP_BATCH = "backupBatch";
	private static final String BACKUP_ATTEMPT = "backupAttempt";
	private static final String BACKUP_LOG = "backupLog";
	private static final String RESTORE_HISTORY = "restoreHistory";
	private static final String RW_SAMPLE = "rwSample";
	private static final String RESTORED_FILES = "restoredFiles";
	private static final String RESTORE_DEL_FOLDERS = "restoreDelFolders";

	/** Batches per page of the paged lists; pages are counted from 0. */
	private static final int PAGE_SIZE = 20;

	private static final String COMPLETED = "COMPLETED";

	/** Job types as the agents send them, in any case. */
	private static final Pattern BACKUP_JOB = Pattern.compile("^BACKUP$", Pattern.CASE_INSENSITIVE);
	private static final Pattern RESTORE_JOB = Pattern.compile("^RESTORE$", Pattern.CASE_INSENSITIVE);

	public void saveBackupBatch(int cloudId, String cloudName, BackupBatch backupBatch) {
		mongoTemplate.save(backupBatch, collection(cloudId, BACKUP_BATCH));
	}

	/** The batch with that id, or null when the id is unknown or not an ObjectId. */
	public BackupBatch getBackupBatch(int cloudId, String cloudName, String batchId) {
		if (batchId == null || !ObjectId.isValid(batchId)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(batchId), BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/** Any one batch of the user, or null when the user has none. */
	public BackupBatch getBackupBatchByUserName(int cloudId, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName));
		return mongoTemplate.findOne(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/** The device's batches run by the user (every user when none is given), newest first. */
	public List<BackupBatch> getAllBackupBatchForDevice(int cloudId, String cloudName, String userName,
			String deviceUUID) {
		Query query = new Query(deviceCriteria(userName, deviceUUID)).with(newestFirst());
		return mongoTemplate.find(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/** One page of getAllBackupBatchForDevice. */
	public List<BackupBatch> getAllBackupBatchForDeviceWithPagination(int cloudId, String cloudName,
			String userName, String deviceUUID, int pageNo) {
		Query query = new Query(deviceCriteria(userName, deviceUUID)).with(newestFirst());
		page(query, pageNo);
		return mongoTemplate.find(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/** One page of the batches of a cloud-product kind of device (its deviceType), newest first. */
	public List<BackupBatch> getAllCPBackupBatchForDeviceWithPagination(int cloudId, String productType,
			int pageNo) {
		Query query = new Query(Criteria.where("deviceType").is(productType)).with(newestFirst());
		page(query, pageNo);
		return mongoTemplate.find(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/**
	 * The backups that did not complete, newest first: of the named users (all users when the list
	 * is null), with the error code reason (any when empty), started between start and end (any
	 * time when either is 0); one page of them when isPagination is set.
	 */
	public List<BackupBatch> getAllBackupBatchWithPagination(int cloudId, String cloudName, List<String> userNames,
			int pageNo, String reason, boolean isPagination, long startTime, long endTime) {
		Criteria criteria = Criteria.where("jobType").regex(BACKUP_JOB).and("status").ne(COMPLETED);
		if (userNames != null) {
			criteria.and("userName").in(userNames);
		}
		if (reason != null && !reason.isEmpty()) {
			criteria.and("errorCode").is(reason);
		}
		if (startTime > 0 && endTime > 0) {
			criteria.and("batchStartTimestamp").gte(startTime).lte(endTime);
		}
		Query query = new Query(criteria).with(newestFirst());
		if (isPagination) {
			page(query, pageNo);
		}
		return mongoTemplate.find(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/**
	 * The batches started between the two times: page skipValue (from 0) of recordsCount batches
	 * (all when 0), sorted by sortParam in sortDirection ("asc" or "desc"), newest first when no
	 * sort is given.
	 */
	public List<BackupBatch> getAllBackupBatchBtwTimestamps(int cloudId, String cloudName, long startTime,
			long endTime, int skipValue, int recordsCount, String sortParam, String sortDirection) {
		Query query = new Query(Criteria.where("batchStartTimestamp").gte(startTime).lte(endTime));
		if (sortParam != null && !sortParam.isEmpty()) {
			Sort.Direction direction = "asc".equalsIgnoreCase(sortDirection) ? Sort.Direction.ASC
					: Sort.Direction.DESC;
			query.with(Sort.by(direction, sortParam));
		} else {
			query.with(newestFirst());
		}
		if (recordsCount > 0) {
			query.skip((long) Math.max(skipValue, 0) * recordsCount).limit(recordsCount);
		}
		return mongoTemplate.find(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	public long getAllBackupBatchBtwTimestampsCount(int cloudId, String cloudName, long startTime, long endTime) {
		Query query = new Query(Criteria.where("batchStartTimestamp").gte(startTime).lte(endTime));
		return mongoTemplate.count(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/** The latest backup batch of the user on the device, or null. */
	public BackupBatch getLastBackupOnly(int cloudId, String cloudName, User user, Device device) {
		Query query = new Query(Criteria.where("jobType").regex(BACKUP_JOB).and("userName").is(user.getUserName())
				.and("deviceUUID").is(device.getDeviceUUID())).with(newestFirst());
		return mongoTemplate.findOne(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/** The latest completed backup batch of the user on the device (by device name), or null. */
	public BackupBatch getLastSuccessfullBackup(int cloudId, String cloudName, String userName, String deviceName) {
		Query query = new Query(Criteria.where("jobType").regex(BACKUP_JOB).and("status").is(COMPLETED)
				.and("userName").is(userName).and("deviceName").is(deviceName)).with(newestFirst());
		return mongoTemplate.findOne(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/** The latest restore batch of the device, or null. */
	public BackupBatch getLastRestoreBatch(int cloudId, String deviceUUID) {
		Query query = new Query(Criteria.where("jobType").regex(RESTORE_JOB).and("deviceUUID").is(deviceUUID))
				.with(newestFirst());
		return mongoTemplate.findOne(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/** How many backups of the device completed. */
	public int getSuccessFullBackupBatchCount(int cloudId, String cloudName, String deviceUUID) {
		Query query = new Query(Criteria.where("jobType").regex(BACKUP_JOB).and("status").is(COMPLETED)
				.and("deviceUUID").is(deviceUUID));
		return (int) mongoTemplate.count(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/**
	 * Marks the user's backups on the device that are still starting or scanning as interrupted
	 * (the agent announces a new run with batch id -1).
	 */
	public void updateBackupBatch(int cloudId, String deviceUUID, String userName) {
		Query query = new Query(Criteria.where("jobType").regex(BACKUP_JOB).and("userName").is(userName)
				.and("deviceUUID").is(deviceUUID)
				.and("status").in(BackupBatch.STATUS.STARTED.name(), BackupBatch.STATUS.SCANNING.name()));
		Update update = new Update().set("status", BackupBatch.STATUS.INTERRUPTED.name());
		mongoTemplate.updateMulti(query, update, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/** Sets the status and error code of the batch with that id. */
	public void updateBackupBatch(int cloudId, String batchId, String status, String errorCode,
			BackupBatch backupBatch) {
		if (batchId == null || !ObjectId.isValid(batchId)) {
			return;
		}
		Query query = new Query(Criteria.where("id").is(new ObjectId(batchId)));
		Update update = new Update().set("status", status).set("errorCode", errorCode);
		mongoTemplate.updateFirst(query, update, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/** Removes every batch of the user. */
	public void deleteRecordsForUser(int cloudId, String cloudName, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName));
		mongoTemplate.remove(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	/** Removes every batch of the device. */
	public void deleteRecordsForDevice(int cloudId, Device device) {
		Query query = new Query(Criteria.where("deviceUUID").is(device.getDeviceUUID()));
		mongoTemplate.remove(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
	}

	public void saveBackupAttempt(int cloudId, String cloudName, BackupAttempt attempt) {
		mongoTemplate.save(attempt, collection(cloudId, BACKUP_ATTEMPT));
	}

	/** The attempts of the batch, oldest first. */
	public List<BackupAttempt> getAllBackupAttemptById(int cloudId, String batchId) {
		Query query = new Query(Criteria.where("batchId").is(batchId))
				.with(Sort.by(Sort.Direction.ASC, "batchStartTimestamp", "id"));
		return mongoTemplate.find(query, BackupAttempt.class, collection(cloudId, BACKUP_ATTEMPT));
	}

	/** The latest attempt of the batch, or null. */
	public BackupAttempt getLastBackupAttemptById(int cloudId, String batchId) {
		Query query = new Query(Criteria.where("batchId").is(batchId))
				.with(Sort.by(Sort.Direction.DESC, "batchStartTimestamp", "id"));
		return mongoTemplate.findOne(query, BackupAttempt.class, collection(cloudId, BACKUP_ATTEMPT));
	}

	/** The log the device sent for the batch (the log's id is the batch id), or null. */
	public BackupLog getBackupLog(int cloudId, String cloudName, BackupBatch backupBatch, String deviceUUID) {
		Query query = new Query(Criteria.where("id").is(backupBatch.getId()).and("deviceUUID").is(deviceUUID));
		return mongoTemplate.findOne(query, BackupLog.class, collection(cloudId, BACKUP_LOG));
	}

	/** Saves by id (the restore batch's id), so a later save of the same restore rewrites it. */
	public void saveRestoreHistory(int cloudId, String cloudName, RestoreHistory restoreHistory) {
		mongoTemplate.save(restoreHistory, collection(cloudId, RESTORE_HISTORY));
	}

	public RestoreHistory getRestoreHistoryById(int cloudId, ObjectId id) {
		return mongoTemplate.findById(id, RestoreHistory.class, collection(cloudId, RESTORE_HISTORY));
	}

	/** The md5 checksums of the ransomware sample files. */
	public List<String> getRWSampleList(int cloudId) {
		return mongoTemplate.findDistinct(new Query(), "md5", collection(cloudId, RW_SAMPLE), String.class);
	}

	/** The names of the ransomware sample files. */
	public List<String> getRWSampleFilesList(int cloudId) {
		return mongoTemplate.findDistinct(new Query(), "fileName", collection(cloudId, RW_SAMPLE), String.class);
	}

	/** Records that the restore batch ran for the device, so its deleted folders can be handled. */
	public void saveRestoreDetailsForDelFolders(int cloudId, ObjectId restoreBatchId, String deviceUUID) {
		Document details = new Document("restoreBatchId", restoreBatchId).append("deviceUUID", deviceUUID)
				.append("timestamp", System.currentTimeMillis());
		mongoTemplate.insert(details, collection(cloudId, RESTORE_DEL_FOLDERS));
	}

	/** Removes the restored-file records of the restore batch. */
	public void deleteRestoredFilesCollById(int cloudId, String restoreBatchId) {
		Query query = new Query(Criteria.where("restoreBatchId").is(restoreBatchId));
		mongoTemplate.remove(query, collection(cloudId, RESTORED_FILES));
	}

	/**
	 * The backup history of the user's device, as the overview reads it: [0] end time of the last
	 * completed backup and [1] start time of the first (Long, null when none completed), [2] status,
	 * [3] error code ("" when none) and [4] start time (Long) of the last backup (all null when
	 * none ran), [5] its number of files and [6] the files it has not uploaded yet (both "0" when
	 * none ran).
	 */
	public Object[] getBackupDateHistoryElement(int cloudId, String cloudName, ObjectId userId, ObjectId deviceId) {
		Object[] history = new Object[] { null, null, null, null, null, "0", "0" };
		String[] owner = owner(cloudId, userId, deviceId);
		if (owner == null) {
			return history;
		}
		String batches = collection(cloudId, BACKUP_BATCH);
		Query completed = new Query(ownerCriteria(owner).and("jobType").regex(BACKUP_JOB).and("status").is(COMPLETED));
		BackupBatch lastCompleted = mongoTemplate.findOne(Query.of(completed).with(newestFirst()), BackupBatch.class,
				batches);
		BackupBatch firstCompleted = mongoTemplate.findOne(
				Query.of(completed).with(Sort.by(Sort.Direction.ASC, "batchStartTimestamp", "id")), BackupBatch.class,
				batches);
		if (lastCompleted != null) {
			history[0] = lastCompleted.getBatchEndTimestamp();
		}
		if (firstCompleted != null) {
			history[1] = firstCompleted.getBatchStartTimestamp();
		}
		Query last = new Query(ownerCriteria(owner).and("jobType").regex(BACKUP_JOB)).with(newestFirst());
		BackupBatch lastBatch = mongoTemplate.findOne(last, BackupBatch.class, batches);
		if (lastBatch != null && lastBatch.getStatus() != null) {
			history[2] = lastBatch.getStatus();
			history[3] = lastBatch.getErrorCode() == null ? "" : lastBatch.getErrorCode();
			history[4] = lastBatch.getBatchStartTimestamp();
		}
		if (lastBatch != null) {
			long total = parseCount(lastBatch.getTotalNoOfFiles());
			long uploaded = 0;
			String uploadedFiles = lastBatch.getUploadedFiles();
			if (uploadedFiles != null && uploadedFiles.contains("/")) {
				uploaded = parseCount(uploadedFiles.substring(0, uploadedFiles.indexOf('/')));
			}
			history[5] = String.valueOf(total);
			history[6] = String.valueOf(Math.max(total - uploaded, 0));
		}
		return history;
	}

	/** [0] completed restores and [1] completed backups (Long) of the user's device. */
	public Object[] getCountForJobType(int cloudId, ObjectId deviceId, ObjectId userId) {
		Object[] counts = new Object[] { 0L, 0L };
		String[] owner = owner(cloudId, userId, deviceId);
		if (owner == null) {
			return counts;
		}
		String batches = collection(cloudId, BACKUP_BATCH);
		counts[0] = mongoTemplate.count(new Query(ownerCriteria(owner).and("jobType").regex(RESTORE_JOB)
				.and("status").is(COMPLETED)), BackupBatch.class, batches);
		counts[1] = mongoTemplate.count(new Query(ownerCriteria(owner).and("jobType").regex(BACKUP_JOB)
				.and("status").is(COMPLETED)), BackupBatch.class, batches);
		return counts;
	}

	/**
	 * The UUID of the device with that id and the name of the user with that id (null when the user
	 * is unknown); null when the device is unknown.
	 */
	private String[] owner(int cloudId, ObjectId userId, ObjectId deviceId) {
		Device device = deviceId == null ? null
				: mongoTemplate.findById(deviceId, Device.class, collection(cloudId, "device"));
		if (device == null) {
			return null;
		}
		User user = userId == null ? null : mongoTemplate.findById(userId, User.class, collection(cloudId, "user"));
		return new String[] { device.getDeviceUUID(), user == null ? null : user.getUserName() };
	}

	/** The batches of the device, run by the user when one is known. */
	private static Criteria ownerCriteria(String[] owner) {
		Criteria criteria = Criteria.where("deviceUUID").is(owner[0]);
		if (owner[1] != null) {
			criteria.and("userName").is(owner[1]);
		}
		return criteria;
	}

	private static long parseCount(String count) {
		try {
			return count == null ? 0 : Long.parseLong(count.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** User (when given) and device of a batch. */
	private static Criteria deviceCriteria(String userName, String deviceUUID) {
		Criteria criteria = Criteria.where("deviceUUID").is(deviceUUID);
		if (userName != null && !userName.isEmpty()) {
			criteria.and("userName").is(userName);
		}
		return criteria;
	}

	private static Sort newestFirst() {
		return Sort.by(Sort.Direction.DESC, "batchStartTimestamp", "id");
	}

	private static void page(Query query, int pageNo) {
		query.skip((long) Math.max(pageNo, 0) * PAGE_SIZE).limit(PAGE_SIZE);
	}

	/** The newest batch of the mail device (collection "mailBackupBatch") in one of the statuses, or null. */
	public com.zallavia.pcbd.domain.MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID,
			List<String> statuses) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID).and("status").in(statuses))
				.with(Sort.by(Sort.Direction.DESC, "id"));
		return mongoTemplate.findOne(query, com.zallavia.pcbd.domain.MailBackupBatch.class,
				collection(cloudId, "mailBackupBatch"));
	}

	/** Removes the progress records of the restore batch (collection "restoreProgress"). */
	public void deleteRestoreProgressByBatchId(int cloudId, String batchId) {
		Query query = new Query(Criteria.where("batchId").is(batchId));
		mongoTemplate.remove(query, collection(cloudId, "restoreProgress"));
	}

	/** End time (ms) of the first backup of the device by the user that completed, or null. */
	public Long getFirstBackupEndTime(int cloudId, String userName, String deviceUUID) {
		Query query = new Query(deviceCriteria(userName, deviceUUID).and("jobType").regex(BACKUP_JOB).and("status")
				.is(COMPLETED)).with(Sort.by(Sort.Direction.ASC, "batchStartTimestamp", "id")).limit(1);
		BackupBatch first = mongoTemplate.findOne(query, BackupBatch.class, collection(cloudId, BACKUP_BATCH));
		return first == null ? null : first.getBatchEndTimestamp();
	}
}
