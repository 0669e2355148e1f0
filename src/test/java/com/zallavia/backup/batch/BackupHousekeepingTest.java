/*
 * Runs the backup housekeeping services against per-cloud Mongo collections and, where revisions
 * are pruned, against files on disk. The tests cover pruning by revision count, clean-up of
 * deleted users and devices with their chunk reference counts, purge of deleted files under
 * desktop and office policies with and without legal hold, and rebuilding of device overview
 * reports. Helpers save chunk records, read back their stored refCount, and list images as
 * fileName@lastServerModifiedTime. That list format keeps revisions of one file apart. The
 * class-level Timeout limits each test to 60 seconds.
 */
package com.zallavia.backup.batch;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.beans.factory.annotation.Autowired;

import com.zallavia.bluvault.backup.service.BackupDataCleanerService;
import com.zallavia.bluvault.backup.service.BackupDeleteTimerService;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.BackupAHDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.*;

/** The backup housekeeping services: revision pruning, clean-up of deleted users and devices, purge, overviews. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class BackupHousekeepingTest extends BackupJobsFixture {

	/**
	 * Milliseconds in one day, used to backdate image times relative to now.
	 */
	private static final long DAY = TimeUnit.DAYS.toMillis(1);

	@Autowired
	private BackupDeleteTimerService backupDeleteTimerService;
	@Autowired
	private BackupDataCleanerService backupDataCleanerService;
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	@Autowired
	private AuditHistoryDao auditHistoryDao;
	@Autowired
	private BackupAHDao backupAHDao;
	@Autowired
	private CloudConfigRegistry registry;

	/**
	 * Saves a chunk record with its md5, owner and reference count, and returns it so refCount can
	 * look it up by id.
	 */
	private ChunkDetail chunk(int cloudId, String md5, String userName, int refCount) {
		ChunkDetail detail = new ChunkDetail();
		detail.setMd5(md5);
		detail.setUserName(userName);
		detail.setRefCount(refCount);
		externalStorageBackupFileDao.saveChunkDetail(cloudId, detail);
		return detail;
	}

	/**
	 * Reads the stored record back, so the count reflects what the cleaner wrote and not the
	 * object the test built.
	 */
	private int refCount(int cloudId, ChunkDetail detail) {
		return mongoTemplate.findById(detail.getId(), ChunkDetail.class, "chunkDetail_" + cloudId).getRefCount();
	}

	/**
	 * The numeric argument given to the image helper appears after "@", so "a.txt@3" is revision 3
	 * of a.txt.
	 */
	private List<String> files(int cloudId) {
		return mongoTemplate.findAll(BackUpImage.class, "backUpImage_" + cloudId).stream()
				.map(i -> i.getFileName() + "@" + i.getLastServerModifiedTime()).toList();
	}

	@Test
	void revisionsBeyondTheCountArePrunedAndTheNewestKept() throws Exception {
		int cloudId = 1111;
		String name = cloudName(cloudId);
		Cloud cloud = cloud(cloudId);
		Device laptop = device(cloudId, user(cloudId, "alice", null), "uuid-1111", "laptop");
		// Revision files live under the cloud's configured backup folder plus the device UUID, at
		// the image's fSPath.
		String base = registry.get(cloudId).getPropertyFileValueZallaviaBackupFolderBasePath(name) + "uuid-1111/";
		// Four revisions of a.txt, each with a file on disk holding "v1" to "v4", so the tests can
		// check both the records and the files.
		for (int i = 1; i <= 4; i++) {
			BackUpImage revision = image(cloudId, laptop, "docs", "a.txt", i == 1 ? "ADDED" : "MODIFIED", i, null);
			Files.createDirectories(Path.of(base));
			Files.writeString(Path.of(base + revision.getfSPath()), "v" + i);
		}
		image(cloudId, laptop, "docs", "b.txt", "ADDED", 1, null);
		// c.txt has three revisions, the last one DELETED. b.txt has a single revision.
		image(cloudId, laptop, "docs", "c.txt", "ADDED", 1, null);
		image(cloudId, laptop, "docs", "c.txt", "MODIFIED", 2, null);
		image(cloudId, laptop, "docs", "c.txt", "DELETED", 3, null);
		// With a revision count of 2, only one of the three files is counted.
		assertThat(backupDeleteTimerService.getCountOfAllLatestBackupRevisions(cloudId, name, 2)).isEqualTo(1);

		// the cloud keeps 5 versions, the call asks for 2
		backupDeleteTimerService.deleteOlderBackUpRevisionsBasedOnRevisionCount(cloudId, name, cloud, 2, 0, 100);
		// a.txt keeps its newest two revisions, 3 and 4. b.txt and all three c.txt revisions are
		// left alone.
		assertThat(files(cloudId)).containsExactlyInAnyOrder("a.txt@3", "a.txt@4", "b.txt@1", "c.txt@1", "c.txt@2",
				"c.txt@3");
		// Pruning a revision also deletes its file, and a kept revision's file keeps its content.
		assertThat(Path.of(base + "a.txt.2")).doesNotExist();
		assertThat(Path.of(base + "a.txt.3")).hasContent("v3");

		// This second pass keeps only the newest a.txt revision and removes the file of revision
		// 3. The other files' records are unchanged.
		backupDeleteTimerService.deleteAllOlderBackUpRevision(cloudId, name, cloud, 0, 100);
		assertThat(files(cloudId)).containsExactlyInAnyOrder("a.txt@4", "b.txt@1", "c.txt@1", "c.txt@2", "c.txt@3");
		assertThat(Path.of(base + "a.txt.3")).doesNotExist();
		assertThat(Path.of(base + "a.txt.4")).hasContent("v4");
	}

	@Test
	void deletedUsersRecordsAndChunkReferencesAreCleaned() {
		int cloudId = 1112;
		String name = cloudName(cloudId);
		policy(cloudId, "std", p -> { });
		// Carol's policy has legal hold enabled, which decides the outcome for her records below.
		policy(cloudId, "hold", p -> p.setLegalHoldEnabled(true));
		User bob = user(cloudId, "bob", "std");
		User carol = user(cloudId, "carol", "hold");
		Device bobPc = device(cloudId, bob, "uuid-1112b", "bobpc");
		Device carolPc = device(cloudId, carol, "uuid-1112c", "carolpc");
		// Each user's device gets a batch, an alert, an audit entry, an activity-history entry and
		// one image whose md5 is "m1-" plus the owner.
		for (Device device : List.of(bobPc, carolPc)) {
			String owner = device.getUserName();
			BackupBatch batch = batch(cloudId, device, owner, "BACKUP", "COMPLETED", 1000);
			alert(cloudId, device, "Backup Initiated");
			AuditHistory audit = new AuditHistory();
			audit.setActionByUserName(owner);
			auditHistoryDao.saveAudit(cloudId, name, audit);
			BackupAHBatch ah = new BackupAHBatch();
			ah.setBackupAHBatchId(batch.getId());
			backupAHDao.saveBackupActivityHistory(cloudId, name, owner, ah);
			image(cloudId, device, "docs", "a.txt", "ADDED", 1, "m1-" + owner);
		}
		// Two chunk records share the md5 "m1-bob" but have different owners. Only bob's record
		// should lose a reference.
		ChunkDetail bobs = chunk(cloudId, "m1-bob", "bob", 2);
		ChunkDetail others = chunk(cloudId, "m1-bob", "alice", 5);
		ChunkDetail synced = chunk(cloudId, "m2", "bob", 1);
		BackupFile syncFile = new BackupFile();
		ChunkFile syncChunk = new ChunkFile();
		syncChunk.setMd5("m2");
		syncFile.getChunkFiles().add(syncChunk);
		// The sync file references chunk "m2", so clearing bob's sync files must also release that
		// chunk.
		externalStorageBackupFileDao.saveSyncFileInfo(cloudId, name, "bob", syncFile);
		assertThat(backupDataCleanerService.isDeletedUserCleaned(cloudId, name, "bob")).isFalse();

		// Bob is recorded as deleted, his chunk references are released, and then his records are
		// removed. Carol only goes through the record removal.
		backupDataCleanerService.saveDeletedUser(cloudId, name, "bob");
		backupDataCleanerService.dereferenceChunksInBackupImages(cloudId, name, "bob", null);
		backupDataCleanerService.deleteDBEntriesForDeletedUser(cloudId, name, "bob");
		backupDataCleanerService.deleteDBEntriesForDeletedUser(cloudId, name, "carol");

		// The deleted-user record stores bob's device UUIDs.
		assertThat(mongoTemplate.findAll(DeletedUser.class, "deletedUser_" + cloudId))
				.extracting(u -> u.getUserName() + u.getDeviceUUIDs()).containsExactly("bob[uuid-1112b]");
		// Bob's single image drops his chunk from 2 to 1. Alice's record with the same md5 stays
		// at 5, so the owner is part of the match.
		assertThat(refCount(cloudId, bobs)).isEqualTo(1);
		assertThat(refCount(cloudId, others)).isEqualTo(5);
		// The sync chunk drops from 1 to 0 and the sync file record is gone.
		assertThat(refCount(cloudId, synced)).isZero();
		// Only carol's image survives, since she is under legal hold.
		assertThat(files(cloudId)).containsExactly("a.txt@1");
		assertThat(mongoTemplate.findAll(Document.class, "syncBackupFile_" + cloudId)).isEmpty();
		assertThat(deviceDao.getAllDeviceByUserName(cloudId, "bob")).isEmpty();
		// One record of each kind remains, carol's, since hers are kept under legal hold.
		for (String kind : List.of("backupBatch_", "alertHistory_", "auditHistory_", "backupAHBatch_")) {
			assertThat(mongoTemplate.findAll(Document.class, kind + cloudId)).as(kind).hasSize(1);
		}
		assertThat(backupDataCleanerService.isDeletedUserCleaned(cloudId, name, "bob")).isTrue();
		// Carol was never recorded as deleted, so she does not read as cleaned.
		assertThat(backupDataCleanerService.isDeletedUserCleaned(cloudId, name, "carol")).isFalse();
	}

	@Test
	void deletedDevicesRecordsAndChunkReferencesAreCleaned() {
		int cloudId = 1113;
		String name = cloudName(cloudId);
		policy(cloudId, "std", p -> { });
		User alice = user(cloudId, "alice", "std");
		Device laptop = device(cloudId, alice, "uuid-1113a", "laptop");
		Device phone = device(cloudId, alice, "uuid-1113b", "phone");
		for (Device device : List.of(laptop, phone)) {
			batch(cloudId, device, "alice", "BACKUP", "COMPLETED", 1000);
			alert(cloudId, device, "Backup Initiated");
			// Both devices' images point to chunk "m1", which has one reference from each.
			image(cloudId, device, "docs", device.getDeviceName() + ".txt", "ADDED", 1, "m1");
		}
		ChunkDetail shared = chunk(cloudId, "m1", "alice", 2);

		// With a null user and a device given, only that device's images are dereferenced.
		backupDataCleanerService.dereferenceChunksInBackupImages(cloudId, name, null, laptop);
		backupDataCleanerService.deleteDBEntriesForDeletedDevice(cloudId, laptop);

		// The shared chunk drops from 2 to 1, losing only the laptop's reference. The phone's
		// image, batch and alert are untouched.
		assertThat(refCount(cloudId, shared)).isEqualTo(1);
		assertThat(files(cloudId)).containsExactly("phone.txt@1");
		assertThat(deviceDao.getAllDeviceByUserName(cloudId, "alice")).extracting(Device::getDeviceName)
				.containsExactly("phone");
		assertThat(mongoTemplate.findAll(BackupBatch.class, "backupBatch_" + cloudId))
				.extracting(BackupBatch::getDeviceUUID).containsExactly("uuid-1113b");
		assertThat(mongoTemplate.findAll(AlertHistory.class, "alertHistory_" + cloudId))
				.extracting(a -> a.getDevice().getDeviceUUID()).containsExactly("uuid-1113b");
	}

	@Test
	void deletedFilesArePurgedByTheirPolicysRetention() {
		int cloudId = 1114;
		Cloud cloud = cloud(cloudId);
		policy(cloudId, "keep30", p -> p.setNoOfDaysToKeepDeletedFiles(30));
		policy(cloudId, "hold", p -> {
			p.setNoOfDaysToKeepDeletedFiles(30);
			p.setLegalHoldEnabled(true);
		});
		long now = System.currentTimeMillis();
		for (String owner : List.of("alice", "carol")) {
			User user = user(cloudId, owner, "alice".equals(owner) ? "keep30" : "hold");
			Device device = device(cloudId, user, "uuid-1114-" + owner, owner + "pc");
			// Per owner: two folder entries, old.txt deleted 35 days ago, old2.txt deleted 31 days
			// ago, recent.txt deleted 10 days ago, and live.txt still present.
			image(cloudId, device, null, "docs", "ADDED", now - 60 * DAY, null);
			image(cloudId, device, "docs", "2020", "ADDED", now - 60 * DAY, null);
			image(cloudId, device, "docs", "old.txt", "ADDED", now - 40 * DAY, null);
			image(cloudId, device, "docs", "old.txt", "DELETED", now - 35 * DAY, null);
			image(cloudId, device, "docs/2020", "old2.txt", "DELETED", now - 31 * DAY, null);
			image(cloudId, device, "docs", "recent.txt", "ADDED", now - 40 * DAY, null);
			image(cloudId, device, "docs", "recent.txt", "DELETED", now - 10 * DAY, null);
			image(cloudId, device, "docs", "live.txt", "ADDED", now - 50 * DAY, null);
		}

		backupDataCleanerService.deleteBackupFileByPolicy(cloud);

		// With a 30-day retention, alice loses both revisions of old.txt and old2.txt, so 8 images
		// become 5. recent.txt, deleted 10 days ago, keeps both revisions.
		assertThat(names(cloudId, "alice")).containsExactlyInAnyOrder("docs", "2020", "recent.txt", "recent.txt",
				"live.txt");
		// Carol's policy has the same 30 days but is under legal hold, so all 8 images remain.
		assertThat(names(cloudId, "carol")).hasSize(8);
	}

	/**
	 * Saves an office policy of the given type with a 30-day purge threshold for deleted files.
	 */
	private void officePolicy(int cloudId, String name, String type, boolean legalHold) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(name);
		policy.setPolicyType(type);
		policy.setPurgeDeletedFilesOlderThan(30);
		policy.setLegalHoldEnabled(legalHold);
		mongoTemplate.save(policy, "officeBackupPolicy_" + cloudId);
	}

	/**
	 * Uses the type as device name, OS type and device type, then saves the updated device.
	 */
	private Device officeDevice(int cloudId, User user, String type) {
		Device device = device(cloudId, user, "uuid-1116-" + user.getUserName(), type);
		device.setOsType(type);
		device.setDeviceType(type);
		deviceDao.updateDevice(cloudId, device);
		return device;
	}

	@Test
	void officeDeletedFilesArePurgedByPolicyButNotUnderLegalHold() {
		int cloudId = 1116;
		Cloud cloud = cloud(cloudId);
		officePolicy(cloudId, "odb30", "onedrive", false);
		officePolicy(cloudId, "mailhold", "exchange", true);
		// purges deleted mails after 30 days and never purges deleted files
		mongoTemplate.save(new Document("policyName", "odbMailsOnly").append("policyType", "onedrive")
				.append("purgeDeletedFilesOlderThan", 0).append("purgeDeletedMailsOlderThan", 30),
				"officeBackupPolicy_" + cloudId);
		// Each user is tied to an office policy by name through the policy-name field for its
		// type, then saved again.
		User erin = user(cloudId, "erin", null);
		erin.setOneDrivePolicyName("odb30");
		userDao.saveUser(cloudId, cloudName(cloudId), erin);
		User frank = user(cloudId, "frank", null);
		frank.setExchangePolicyName("mailhold");
		userDao.saveUser(cloudId, cloudName(cloudId), frank);
		User gina = user(cloudId, "gina", null);
		gina.setOneDrivePolicyName("odbMailsOnly");
		userDao.saveUser(cloudId, cloudName(cloudId), gina);
		long now = System.currentTimeMillis();
		Device drive = officeDevice(cloudId, erin, "ONEDRIVE");
		Device mailbox = officeDevice(cloudId, frank, "OUTLOOK");
		Device unpurged = officeDevice(cloudId, gina, "ONEDRIVE");
		// Per device: a folder entry, old.msg added 50 days ago and deleted 40 days ago, and
		// new.msg deleted 5 days ago.
		for (Device device : List.of(drive, mailbox, unpurged)) {
			image(cloudId, device, null, "Inbox", "ADDED", now - 60 * DAY, null);
			image(cloudId, device, "Inbox", "old.msg", "ADDED", now - 50 * DAY, null);
			image(cloudId, device, "Inbox", "old.msg", "DELETED", now - 40 * DAY, null);
			image(cloudId, device, "Inbox", "new.msg", "DELETED", now - 5 * DAY, null);
		}

		backupDataCleanerService.deleteBackupFileByPolicy(cloud);

		// Erin's 30-day policy removes both old.msg revisions, deleted 40 days ago. new.msg,
		// deleted 5 days ago, stays.
		assertThat(names(cloudId, "erin")).containsExactlyInAnyOrder("Inbox", "new.msg");
		// Frank's exchange policy is under legal hold, so his 4 images remain.
		assertThat(names(cloudId, "frank")).hasSize(4);
		// a policy that purges mails but not files keeps the drive's deleted files
		assertThat(names(cloudId, "gina")).hasSize(4);
	}

	@Test
	void missingDeviceOverviewsAreFilledAndTheReportsRebuilt() {
		int cloudId = 1115;
		String name = cloudName(cloudId);
		User alice = user(cloudId, "alice", null);
		User bob = user(cloudId, "bob", null);
		// Policy assignments are stored in a separate mapping collection. The report run copies
		// them onto the users.
		mongoTemplate.insert(new Document("userName", "alice").append("policyName", "gold"),
				"userBackupPolicyMapping_" + cloudId);
		mongoTemplate.insert(new Document("userName", "bob").append("policyName", "std"),
				"userBackupPolicyMapping_" + cloudId);
		Device laptop = device(cloudId, alice, "uuid-1115a", "laptop");
		Device phone = device(cloudId, alice, "uuid-1115b", "phone");
		// The phone already has an overview, KEPT with 42 files, so the first report run leaves it
		// alone.
		DeviceBackupOverView kept = new DeviceBackupOverView();
		kept.setLastBkpStatus("KEPT");
		kept.setFirstFullBkpNoOfFiles(42);
		phone.setDeviceBackupOverView(kept);
		deviceDao.updateDevice(cloudId, phone);
		// Laptop: a completed backup at 10 000, a failed backup at 20 000 with error code 500,
		// then a completed restore at 30 000.
		batch(cloudId, laptop, "alice", "BACKUP", "COMPLETED", 10_000);
		BackupBatch failed = batch(cloudId, laptop, "alice", "BACKUP", "FAILED", 20_000);
		failed.setErrorCode("500");
		backupService.saveBackupBatch(cloudId, name, failed);
		batch(cloudId, laptop, "alice", "RESTORE", "COMPLETED", 30_000);
		batch(cloudId, phone, "alice", "BACKUP", "COMPLETED", 40_000);
		image(cloudId, laptop, "docs", "a.txt", "ADDED", 1, null);
		image(cloudId, laptop, "docs", "b.txt", "ADDED", 1, null);

		deviceManagementService.updateOverviewReport(cloudId);

		DeviceBackupOverView built = overview(cloudId, "uuid-1115a");
		// The last backup status is the FAILED batch at 20 000. The later restore does not replace
		// it, and the error code becomes the reason.
		assertThat(built.getLastBkpStatus()).isEqualTo("FAILED");
		assertThat(built.getReason()).isEqualTo("500");
		assertThat(built.getNoOfSuccessfulBackups()).isEqualTo(1);
		assertThat(built.getNoOfSuccessfulRestores()).isEqualTo(1);
		// The storage figure of 20 comes from the laptop's two images.
		assertThat(built.getStorageUtilized()).isEqualTo(20);
		// This run does not set the first backup end time; the separate call below fills it.
		assertThat(built.getFirstBkpEndTime()).isNull();
		// The existing overview was not rebuilt, and its status stays KEPT.
		assertThat(overview(cloudId, "uuid-1115b").getLastBkpStatus()).isEqualTo("KEPT");
		assertThat(userDao.getUserByName(cloudId, "alice").getPolicyName()).isEqualTo("gold");
		assertThat(userDao.getUserByName(cloudId, "bob").getPolicyName()).isEqualTo("std");

		deviceManagementService.updateFirstBkpEndTimeOverviewReport(cloudId);
		assertThat(overview(cloudId, "uuid-1115a").getFirstBkpEndTime()).isNotEmpty();
		// The full rebuild takes the phone's status from its COMPLETED batch but keeps its first
		// full backup file count of 42.
		deviceManagementService.updateAllDeviceOverviewReport(cloudId);
		DeviceBackupOverView rebuilt = overview(cloudId, "uuid-1115b");
		assertThat(rebuilt.getLastBkpStatus()).isEqualTo("COMPLETED");
		assertThat(rebuilt.getFirstFullBkpNoOfFiles()).isEqualTo(42);
	}
}
