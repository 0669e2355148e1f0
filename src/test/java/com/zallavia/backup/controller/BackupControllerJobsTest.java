/*
 * Exercises the work of the backup endpoints by calling their delegates and services directly,
 * then checks the MongoDB records and the bytes written under DATA_DIR. Each test takes its own
 * cloud id, 1000 to 1012 and 1014, so per-cloud collections and folders never overlap between
 * tests. The helpers build devices, users and request elements. upload runs a whole-file backup
 * and reads the record back, while uploadChunk and uploadAndMerge run the chunked path through the
 * device's temp folder. Only the last test goes over HTTP, through TestRestTemplate.
 */
package com.zallavia.backup.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.zallavia.IntegrationTestBase;
import com.zallavia.bluvault.backup.delegate.BackupDelegate;
import com.zallavia.bluvault.backup.delegate.BackupUploadDelegate;
import com.zallavia.bluvault.backup.delegate.ChunkableBackupUploadDelegate;
import com.zallavia.bluvault.backup.exception.ParacloudBackupException;
import com.zallavia.bluvault.backup.service.BackupBatchAHService;
import com.zallavia.bluvault.backup.service.BackupDeleteTimerService;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.udc.dto.DeleteDto;
import com.zallavia.bluvault.udc.service.DataAgingService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.element.BackupBatchElement;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.BackupHistoryFileElement;
import com.zallavia.paracloud.element.BackupValidationElement;
import com.zallavia.paracloud.element.ChunkFileElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.KeyValueElement;
import com.zallavia.paracloud.element.StatisticsElement;
import com.zallavia.paracloud.element.response.BackupListResponseElement;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.User;

/**
 * The BackupController jobs (003_backup) through the delegates and services its endpoints call
 * behind the licence check, which the licence stand-in always refuses.
 */
class BackupControllerJobsTest extends IntegrationTestBase {

	/**
	 * 2^30 = 1,073,741,824. It is passed as the space argument of every upload so that size checks
	 * pass; one test passes 2 instead to force the 507.
	 */
	private static final long GB = 1L << 30;

	@Autowired
	private BackupUploadDelegate backupUploadDelegate;
	@Autowired
	private ChunkableBackupUploadDelegate chunkableBackupUploadDelegate;
	@Autowired
	private BackupDelegate backupDelegate;
	@Autowired
	private BackupService backupService;
	@Autowired
	private BackupDeleteTimerService backupDeleteTimerService;
	@Autowired
	private BackupBatchAHService backupBatchAHService;
	@Autowired
	private DeviceManagementService deviceManagementService;
	@Autowired
	private UserManagementService userManagementService;
	@Autowired
	private DataAgingService dataAgingService;
	@Autowired
	private BackUpImageDao backUpImageDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private TestRestTemplate rest;

	/**
	 * Cloud 1014 gives "bk1014", which is the cloud segment the last test puts in its URLs.
	 */
	private static String cloudName(int cloudId) {
		return "bk" + cloudId;
	}

	/**
	 * The device name is the uuid plus "-pc", which the statistics and search tests look up
	 * ("st-1-pc", "se-1-pc"). The OS type doubles as the device type, so the legal-hold test's
	 * device carries the same value in both. Chunks land under this per-cloud, per-device temp
	 * path.
	 */
	private Device device(int cloudId, String uuid, String userName, String osType) {
		Device device = new Device();
		device.setDeviceUUID(uuid);
		device.setDeviceName(uuid + "-pc");
		device.setUserName(userName);
		device.setOsType(osType);
		device.setDeviceType(osType);
		device.setDeviceTempPath(DATA_DIR.resolve("tmp/" + cloudId + "/" + uuid).toString());
		deviceManagementService.updateDevice(cloudId, device);
		return device;
	}

	/**
	 * Makes a fresh ObjectId on each call. Tests that change a returned user save it again through
	 * the same saveUser, and the active-user check expects no duplicate from that.
	 */
	private User user(int cloudId, String userName, String policyName) {
		User user = new User();
		user.setUserId(new ObjectId());
		user.setUserName(userName);
		user.setActive(true);
		user.setBackupEnabled(true);
		user.setPolicyName(policyName);
		userDao.saveUser(cloudId, cloudName(cloudId), user);
		return user;
	}

	private BackupElement element(String path, String name, byte[] bytes) {
		BackupElement element = new BackupElement();
		element.setFileCompletePath(path);
		element.setFileName(name);
		element.setPresent(true);
		// The checksum is taken from the real bytes, so a test must overwrite it to send a
		// mismatch. The client time is fixed at 1000.
		element.setMd5Checksum(DigestUtils.md5Hex(bytes));
		element.setSize(bytes.length);
		element.setLastClientModifiedTime(1000L);
		return element;
	}

	/** Backs up the bytes as the PUT backup/upload endpoint does; answers the stored record. */
	private BackUpImage upload(int cloudId, Device device, String path, String name, String content) {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		// Each call gets a fresh stream and the full GB of space. The record is read back by the
		// same path, name and device, and the tests expect null there when nothing was stored.
		backupUploadDelegate.uploadFileToBackUp(cloudId, cloudName(cloudId), new ByteArrayInputStream(bytes),
				element(path, name, bytes), GB, device);
		return backupService.readFromBackUpTable(cloudId, cloudName(cloudId), path, name, device);
	}

	private Path stored(int cloudId, BackUpImage image) {
		// Joins the record's own device UUID and storage path; for example, cloud 1000, device
		// "up-1" and path p give DATA_DIR/mount/bk1000/backup/up-1/p.
		return DATA_DIR.resolve("mount/" + cloudName(cloudId) + "/backup/" + image.getDeviceUUID() + "/"
				+ image.getfSPath());
	}

	private static FileElement crawled(String path, String name, String md5) {
		FileElement element = new FileElement();
		element.setFileCompletePath(path);
		element.setFileName(name);
		element.setMd5checksum(md5);
		// Size is always "10" here. A null md5 is used for entries that are listed only for
		// deletion.
		element.setSize("10");
		return element;
	}

	/**
	 * Both lists are set as given. Most callers pass mutable ArrayLists; the statistics test
	 * passes List.of.
	 */
	private static BackupValidationElement crawl(List<FileElement> added, List<FileElement> deleted) {
		FileListElement toAdd = new FileListElement();
		toAdd.setFileElementList(added);
		FileListElement toDelete = new FileListElement();
		toDelete.setFileElementList(deleted);
		BackupValidationElement validation = new BackupValidationElement();
		validation.setFilesToAddList(toAdd);
		validation.setFilesToDeleteList(toDelete);
		return validation;
	}

	// PUT backup/upload
	@Test
	void uploadStoresBytesAndRecordAndANewRevisionOnlyWhenTheContentChanges() throws Exception {
		int cloudId = 1000;
		Device device = device(cloudId, "up-1", "alice", "Windows");

		// The first upload is expected to have status "ADDED", carry the device's user and leave
		// the bytes on disk. The stored size is expected to be 1 for the five bytes.
		BackUpImage first = upload(cloudId, device, "docs", "a.txt", "hello");
		assertThat(first.getStatus()).isEqualTo("ADDED");
		assertThat(first.getUserName()).isEqualTo("alice");
		assertThat(first.getSize()).isEqualTo(1);
		assertThat(Files.readString(stored(cloudId, first))).isEqualTo("hello");
		// The parent folder has its own record, read with a null path and the folder name.
		assertThat(backupService.readFromBackUpTable(cloudId, cloudName(cloudId), null, "docs", device).isFolder())
				.isTrue();
		// the same content under another name shares the stored file
		assertThat(Files.readString(stored(cloudId, upload(cloudId, device, "docs", "b.txt", "hello"))))
				.isEqualTo("hello");

		// Unchanged content is re-sent first. The later getVersions count of 2 (the first revision
		// and the "MODIFIED" one) shows that an unchanged upload adds no revision.
		upload(cloudId, device, "docs", "a.txt", "hello");
		BackUpImage changed = upload(cloudId, device, "docs", "a.txt", "hello again");
		assertThat(changed.getStatus()).isEqualTo("MODIFIED");
		assertThat(Files.readString(stored(cloudId, changed))).isEqualTo("hello again");
		assertThat(backUpImageDao.getVersions(cloudId, "", "a.txt", "docs", device, false)).hasSize(2);
	}

	@Test
	void uploadRefusesAWrongChecksumANameOutsideTheTempFolderAndAFullCloud() {
		int cloudId = 1001;
		String name = cloudName(cloudId);
		Device device = device(cloudId, "up-2", "alice", "Windows");
		byte[] bytes = "data".getBytes(StandardCharsets.UTF_8);

		// Three refusals, each expected as the backup exception: a checksum of other bytes than
		// those sent (500), a name reaching out with "../" (400), and 2 in place of GB as space
		// for four bytes (507). Afterwards no record exists.
		BackupElement badSum = element("docs", "a.txt", bytes);
		badSum.setMd5Checksum(DigestUtils.md5Hex("other"));
		assertThatThrownBy(() -> backupUploadDelegate.uploadFileToBackUp(cloudId, name,
				new ByteArrayInputStream(bytes), badSum, GB, device))
				.isInstanceOfSatisfying(ParacloudBackupException.class, e -> assertThat(e.getResponseCode()).isEqualTo(500));
		assertThatThrownBy(() -> backupUploadDelegate.uploadFileToBackUp(cloudId, name,
				new ByteArrayInputStream(bytes), element("docs", "../a.txt", bytes), GB, device))
				.isInstanceOfSatisfying(ParacloudBackupException.class, e -> assertThat(e.getResponseCode()).isEqualTo(400));
		assertThatThrownBy(() -> backupUploadDelegate.uploadFileToBackUp(cloudId, name,
				new ByteArrayInputStream(bytes), element("docs", "a.txt", bytes), 2, device))
				.isInstanceOfSatisfying(ParacloudBackupException.class, e -> assertThat(e.getResponseCode()).isEqualTo(507));
		assertThat(backupService.readFromBackUpTable(cloudId, name, "docs", "a.txt", device)).isNull();
	}

	// POST files/chunk and files/chunk/all
	@Test
	void chunkUploadsAnswerTheNextMissingChunkAndMergeIntoOneFile() throws Exception {
		int cloudId = 1002;
		String name = cloudName(cloudId);
		Device device = device(cloudId, "ch-1", "alice", "Windows");
		// The chunk list is part1, part2, part10 in that order. "part10" sorts before "part2" as
		// text, so the expected answers show that the next missing chunk follows the list order,
		// not text order.
		String[] parts = { "first-", "second-", "third" };
		String[] chunkNames = { "part1", "part2", "part10" };

		// After part1 the next missing chunk is part2, and after part10 it is still part2. A bad
		// md5 for part2 throws, and the right one answers "-1", meaning all chunks are present.
		assertThat(uploadChunk(cloudId, device, chunkNames[0], parts[0], DigestUtils.md5Hex(parts[0])))
				.isEqualTo("part2");
		assertThat(uploadChunk(cloudId, device, chunkNames[2], parts[2], DigestUtils.md5Hex(parts[2])))
				.isEqualTo("part2");
		assertThatThrownBy(() -> uploadChunk(cloudId, device, chunkNames[1], parts[1], DigestUtils.md5Hex("x")))
				.isInstanceOf(ParacloudBackupException.class);
		assertThat(uploadChunk(cloudId, device, chunkNames[1], parts[1], DigestUtils.md5Hex(parts[1])))
				.isEqualTo("-1");

		byte[] whole = String.join("", parts).getBytes(StandardCharsets.UTF_8);
		// A merge with a wrong whole-file checksum stores nothing. The merge after it succeeds
		// without re-sending chunks, so the failed merge must leave them in place.
		BackupElement wrongSum = element("media", "big.bin", whole);
		wrongSum.setMd5Checksum(DigestUtils.md5Hex("not it"));
		chunkableBackupUploadDelegate.mergeAllChunksAndUploadFileToBackUp(cloudId, name, wrongSum, device);
		assertThat(backupService.readFromBackUpTable(cloudId, name, "media", "big.bin", device)).isNull();

		chunkableBackupUploadDelegate.mergeAllChunksAndUploadFileToBackUp(cloudId, name,
				element("media", "big.bin", whole), device);
		BackUpImage merged = backupService.readFromBackUpTable(cloudId, name, "media", "big.bin", device);
		assertThat(Files.readString(stored(cloudId, merged))).isEqualTo("first-second-third");
		// A successful merge is expected to empty the device's backup/chunk temp folder.
		assertThat(new File(device.getDeviceTempPath(), "backup/chunk").list()).isEmpty();

		// the same file sent again: nothing new is stored, and its chunks are cleared all the same
		uploadAndMerge(cloudId, device, chunkNames, parts, element("media", "big.bin", whole));
		assertThat(backupService.readFromBackUpTable(cloudId, name, "media", "big.bin", device).getId())
				.isEqualTo(merged.getId());
		assertThat(new File(device.getDeviceTempPath(), "backup/chunk").list()).isEmpty();
		// a file in a subfolder, as the Windows agent names it, sent twice: the second is found unchanged
		uploadAndMerge(cloudId, device, chunkNames, parts, element("media\\raw", "big.bin", whole));
		BackUpImage first = backupService.readFromBackUpTable(cloudId, name, "media/raw", "big.bin", device);
		uploadAndMerge(cloudId, device, chunkNames, parts, element("media\\raw", "big.bin", whole));
		assertThat(backupService.readFromBackUpTable(cloudId, name, "media/raw", "big.bin", device).getId())
				.isEqualTo(first.getId());
	}

	/** Uploads every chunk, then merges them as the element's file. */
	private void uploadAndMerge(int cloudId, Device device, String[] chunkNames, String[] parts,
			BackupElement element) {
		// Sends every chunk in list order with its correct md5, then merges; the answers to the
		// chunk uploads are ignored.
		for (int i = 0; i < parts.length; i++) {
			uploadChunk(cloudId, device, chunkNames[i], parts[i], DigestUtils.md5Hex(parts[i]));
		}
		chunkableBackupUploadDelegate.mergeAllChunksAndUploadFileToBackUp(cloudId, cloudName(cloudId), element, device);
	}

	private String uploadChunk(int cloudId, Device device, String chunkName, String content, String md5) {
		ChunkFileElement chunk = new ChunkFileElement();
		chunk.setFileName(chunkName);
		chunk.setFileCompletePath("media");
		chunk.setMd5checksum(md5);
		// A new mutable list on each call, always with the same three names in the same order. The
		// path is always "media", whatever file is merged later.
		chunk.setFileChunks(new ArrayList<>(Arrays.asList("part1", "part2", "part10")));
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		return chunkableBackupUploadDelegate.uploadChunkableFileToBackUp(cloudId, cloudName(cloudId),
				new ByteArrayInputStream(bytes), chunk, bytes.length, GB, device);
	}

	// POST crawl/backup/validate
	@Test
	void dedupValidationOffersTheDevicesStoredCopyOfAChecksumAndMarksDeletions() {
		int cloudId = 1003;
		String name = cloudName(cloudId);
		Device device = device(cloudId, "dd-1", "alice", "Windows");
		Device otherUsers = device(cloudId, "dd-2", "bob", "Windows");
		BackUpImage stored = upload(cloudId, device, "docs", "a.txt", "shared content");
		upload(cloudId, device, "docs", "gone.txt", "old");
		String md5 = stored.getMd5Checksum();

		// The crawl offers a copy with a stored checksum and a file with an unknown one, and
		// deletes gone.txt. Only the known checksum comes back, paired with the stored record's
		// id.
		BackupValidationElement validation = crawl(
				new ArrayList<>(List.of(crawled("copies", "a-copy.txt", md5), crawled("docs", "new.txt", "abc"))),
				new ArrayList<>(List.of(crawled("docs", "gone.txt", null))));
		List<KeyValueElement> pairs = backupDelegate
				.validateBackUpFilesNew(cloudId, name, device.getDeviceUUID(), validation, false, device)
				.getFilesNotToAddList().getMd5AndDedupedIdList();
		assertThat(pairs).extracting(KeyValueElement::getKey, KeyValueElement::getValue)
				.containsExactly(org.assertj.core.groups.Tuple.tuple(md5, stored.getId().toString()));
		BackUpImage gone = backupService.readFromBackUpTable(cloudId, name, "docs", "gone.txt", device);
		// The deletion is expected to mark the record "DELETED" and not present, rather than
		// remove it.
		assertThat(gone.getStatus()).isEqualTo("DELETED");
		assertThat(gone.isPresent()).isFalse();

		// Bob's device holds no copy of that checksum, so nothing is offered to it. With the
		// boolean set, the not-to-add list is expected to be null. An unknown UUID with no device
		// throws.
		BackupValidationElement bobs = crawl(new ArrayList<>(List.of(crawled("x", "a.txt", md5))), new ArrayList<>());
		assertThat(backupDelegate.validateBackUpFilesNew(cloudId, name, "dd-2", bobs, false, otherUsers)
				.getFilesNotToAddList().getMd5AndDedupedIdList()).isEmpty();
		assertThat(backupDelegate.validateBackUpFilesNew(cloudId, name, "dd-1", bobs, true, device)
				.getFilesNotToAddList()).isNull();
		assertThatThrownBy(() -> backupDelegate.validateBackUpFilesNew(cloudId, name, "dd-9", bobs, false, null))
				.isInstanceOf(ParacloudBackupException.class);
	}

	// POST crawl/backup (behind the licence check, through BackupDelegate.validateBackUpFiles)
	@Test
	void crawlValidationListsTheFilesAlreadyBackedUp() throws Exception {
		int cloudId = 1004;
		String name = cloudName(cloudId);
		Device device = device(cloudId, "cv-1", "alice", "Windows");
		BackUpImage stored = upload(cloudId, device, "docs", "a.txt", "kept");

		// Only a.txt, already stored with that checksum, is listed as not to add; b.txt is not.
		BackupListResponseElement listed = backupDelegate.validateBackUpFiles(cloudId, name, "cv-1", crawl(
				new ArrayList<>(List.of(crawled("docs", "a.txt", stored.getMd5Checksum()), crawled("docs", "b.txt",
						"abc"))), new ArrayList<>()), false, device);
		assertThat(listed.getFilesNotToAddList().getFileElementList()).extracting(FileElement::getFileName)
				.containsExactly("a.txt");
		// a Windows agent names the folders with backslashes
		BackUpImage deep = upload(cloudId, device, "docs/sub", "c.txt", "deep");
		// The backslash path "docs\\sub" is expected to match the record stored under "docs/sub".
		assertThat(backupDelegate.validateBackUpFiles(cloudId, name, "cv-1", crawl(new ArrayList<>(List.of(
				crawled("docs\\sub", "c.txt", deep.getMd5Checksum()))), new ArrayList<>()), false, device)
				.getFilesNotToAddList().getFileElementList()).extracting(FileElement::getFileName)
				.containsExactly("c.txt");

		// a deletion marks that file only, not the user's other copies of the same content
		Device laptop = device(cloudId, "cv-2", "alice", "Windows");
		upload(cloudId, laptop, "copies", "a.txt", "kept");
		// A deletion-only crawl lists nothing to skip and marks only docs/a.txt on cv-1. The
		// laptop's copy of the same content stays present. Reading that copy through cv-1 finds
		// nothing, because records belong to their device.
		BackupListResponseElement direct = backupDelegate.validateBackUpFiles(cloudId, name, "cv-1", crawl(
				new ArrayList<>(), new ArrayList<>(List.of(crawled("docs", "a.txt", stored.getMd5Checksum())))),
				false, device);
		assertThat(direct.getFilesNotToAddList().getFileElementList()).isEmpty();
		assertThat(backupService.readFromBackUpTable(cloudId, name, "docs", "a.txt", device).getStatus())
				.isEqualTo("DELETED");
		assertThat(backupService.readFromBackUpTable(cloudId, name, "copies", "a.txt", device)).isNull();
		assertThat(backupService.readFromBackUpTable(cloudId, name, "copies", "a.txt", laptop).isPresent()).isTrue();
	}

	// GET rebackup/files and POST rebackup/files/delete
	@Test
	void reBackupListComesFromTheServiceForTheHeadersDevice() {
		int cloudId = 1005;
		Device device = device(cloudId, "rb-1", "alice", "Windows");
		Device other = device(cloudId, "rb-2", "alice", "Windows");
		ObjectId mine = reBackup(cloudId, device, "docs", "a.txt");
		reBackup(cloudId, other, "docs", "b.txt");
		// This Cloud is built in memory only and never saved.
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName(cloudName(cloudId));

		// Only rb-1's record comes back, with the record id as the backup id and the user as
		// owner. An unknown UUID gives an empty list.
		List<FileElement> files = backupService.getFilesForReBackup(cloud, "alice", "rb-1").getFilesNotToAddList()
				.getFileElementList();
		assertThat(files).extracting(FileElement::getBackupId, FileElement::getFileName, FileElement::getFileUserOwner)
				.containsExactly(org.assertj.core.groups.Tuple.tuple(mine.toString(), "a.txt", "alice"));
		assertThat(backupService.getFilesForReBackup(cloud, "alice", "unknown").getFilesNotToAddList()
				.getFileElementList()).isEmpty();

		// After deleting by id, the same query is expected to be empty.
		backupService.deleteFileInRebackupAndBackup(cloudId, cloudName(cloudId), mine);
		assertThat(backupService.getFilesForReBackup(cloud, "alice", "rb-1").getFilesNotToAddList()
				.getFileElementList()).isEmpty();
	}

	private ObjectId reBackup(int cloudId, Device device, String path, String name) {
		ReBackUpImage image = new ReBackUpImage();
		image.setId(new ObjectId());
		// device.getId() must be non-null here, so this relies on updateDevice having given the
		// saved device an id. The record is written straight to the per-cloud collection.
		image.setDeviceId(device.getId().toString());
		image.setDevicePath(path);
		image.setFileName(name);
		image.setUserName(device.getUserName());
		mongoTemplate.save(image, "reBackUpImage_" + cloudId);
		return image.getId();
	}

	// POST save/statistics/
	@Test
	void crawlStatisticsCountFilesPerExtensionAndAFirstCrawlStartsAfresh() {
		int cloudId = 1006;
		String name = cloudName(cloudId);
		Device device = device(cloudId, "st-1", "alice", "Windows");
		// a.txt at 2049 and b.txt at 1 both count for "txt", the folder sub.txt does not count,
		// and c.pdf counts once, giving txt 2 and pdf 1.
		FileElement big = crawled("d", "a.txt", "1");
		big.setSize("2049");
		FileElement small = crawled("d", "b.txt", "2");
		small.setSize("1");
		FileElement folder = crawled("d", "sub.txt", null);
		folder.setFolder(true);
		backupDelegate.saveStatisticsForBackup(cloudId, name,
				crawl(List.of(big, small, folder, crawled("d", "c.pdf", "3")), List.of()), device, false);

		// Statistics are looked up by device name, which is the uuid plus "-pc".
		List<StatisticsElement> stats = backupService.getStatistics(cloudId, name, "alice", "st-1-pc");
		assertThat(stats).extracting(StatisticsElement::getFileExtension, StatisticsElement::getNoOfFiles)
				.containsExactlyInAnyOrder(org.assertj.core.groups.Tuple.tuple("txt", "2"),
						org.assertj.core.groups.Tuple.tuple("pdf", "1"));

		// With the last flag true, the earlier counts are expected to be gone, leaving only this
		// crawl's pdf 1.
		backupDelegate.saveStatisticsForBackup(cloudId, name, crawl(List.of(crawled("d", "c.pdf", "3")), List.of()),
				device, true);
		assertThat(backupService.getStatistics(cloudId, name, "alice", "st-1-pc"))
				.extracting(StatisticsElement::getFileExtension, StatisticsElement::getNoOfFiles)
				.containsExactly(org.assertj.core.groups.Tuple.tuple("pdf", "1"));
	}

	// GET backup/roots
	@Test
	void rootsListTheDevicesTopLevelEntries() {
		int cloudId = 1007;
		Device device = device(cloudId, "rt-1", "alice", "Windows");
		// Uploading into docs/work is expected to create folder records, so the top level shows
		// only docs, as a folder.
		upload(cloudId, device, "docs/work", "a.txt", "content");

		// A null folder asks for the top level; device.getId() needs the saved device's id.
		assertThat(backupDelegate.getChildrenByFolder(cloudId, cloudName(cloudId), null, device.getId())
				.getFileElementList()).extracting(BackupElement::getFileName, BackupElement::isFolder)
				.containsExactly(org.assertj.core.groups.Tuple.tuple("docs", true));
		assertThat(backupDelegate.getChildrenByFolder(cloudId, cloudName(cloudId), "docs/work", device.getId())
				.getFileElementList()).extracting(BackupElement::getFileName).containsExactly("a.txt");
	}

	// GET backup/device/all
	@Test
	void restoreDeviceListsForUsersPolicyAdminsAndSharedDevices() {
		int cloudId = 1008;
		user(cloudId, "alice", "P1");
		User bob = user(cloudId, "bob", "P2");
		// Bob is saved a second time with an office policy name, and carol a second time as
		// inactive.
		bob.setOneDrivePolicyName("O1");
		userDao.saveUser(cloudId, cloudName(cloudId), bob);
		User carol = user(cloudId, "carol", "P1");
		carol.setActive(false);
		userDao.saveUser(cloudId, cloudName(cloudId), carol);
		device(cloudId, "dl-1", "alice", "Windows");
		Device blocked = device(cloudId, "dl-2", "alice", "Android");
		// Blocking needs a second updateDevice. The device list still shows the blocked device,
		// flagged as blocked.
		blocked.setBlocked(true);
		deviceManagementService.updateDevice(cloudId, blocked);
		device(cloudId, "dl-3", "bob", "Windows");
		// An access-control entry saved as a raw document, giving carol the device dl-3.
		mongoTemplate.save(new Document("userName", "carol").append("deviceUUID", "dl-3"),
				"userDeviceAccessControl_" + cloudId);

		assertThat(deviceManagementService.getDevicesForUser(cloudId, cloudName(cloudId), "alice"))
				.extracting(DeviceElement::getDeviceUUID, DeviceElement::isBlocked)
				.containsExactlyInAnyOrder(org.assertj.core.groups.Tuple.tuple("dl-1", false),
						org.assertj.core.groups.Tuple.tuple("dl-2", true));
		// Carol is listed under P1 even though she is inactive. The device lookup for alice and
		// carol gives only alice's two devices, the blocked one included.
		List<String> p1Users = userManagementService.getUserNamesByBackupPoliciesAdmin(cloudId, List.of("P1"));
		assertThat(p1Users).containsExactlyInAnyOrder("alice", "carol");
		assertThat(userManagementService.getUserNamesByOfficePoliciesAdmin(cloudId, List.of("O1")))
				.containsExactly("bob");
		assertThat(deviceManagementService.getDevicesByUserNames(cloudId, p1Users))
				.extracting(DeviceElement::getDeviceUUID).containsExactlyInAnyOrder("dl-1", "dl-2");
		assertThat(deviceManagementService.getAllUserDeviceAccessControl(cloudId))
				.extracting(DeviceElement::getDeviceUUID, DeviceElement::getUserName)
				.containsExactly(org.assertj.core.groups.Tuple.tuple("dl-3", "carol"));
		// Alice holds no access-control entry. Only alice and bob count as active, yet carol's
		// user element is still found and shows her as inactive, while an unknown name gives null.
		assertThat(deviceManagementService.getUserDeviceAccessControlByUserName(cloudId, "alice")).isEmpty();
		assertThat(userManagementService.getAllActiveUsers(cloudId)).extracting(User::getUserName)
				.containsExactlyInAnyOrder("alice", "bob");
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName(cloudName(cloudId));
		assertThat(userManagementService.getUserElementByUserName(cloud, "carol").isActive()).isFalse();
		assertThat(userManagementService.getUserElementByUserName(cloud, "nobody")).isNull();
	}

	// DELETE versions/{v}/clouds/{c}/backup/files/delete
	@Test
	void deletingCloudServiceItemsRemovesAllRevisionsUnlessUnderLegalHold() {
		int cloudId = 1009;
		String name = cloudName(cloudId);
		user(cloudId, "alice", "P1");
		// Bob has no backup policy, only the office policy O1 set on the second save.
		User bob = user(cloudId, "bob", null);
		bob.setOneDrivePolicyName("O1");
		userDao.saveUser(cloudId, name, bob);
		// Both policies are saved straight to their per-cloud collections with legal hold on.
		BackupPolicy held = new BackupPolicy();
		held.setPolicyName("P1");
		held.setLegalHoldEnabled(true);
		mongoTemplate.save(held, "backupPolicy_" + cloudId);
		OfficeBackupPolicy office = new OfficeBackupPolicy();
		office.setPolicyName("O1");
		office.setLegalHoldEnabled(true);
		mongoTemplate.save(office, "officeBackupPolicy_" + cloudId);
		assertThat(userManagementService.isUserUnderLegalHoldForUserName(cloudId, "alice")).isTrue();
		// For bob, the office hold is expected to apply to the device type his device uses below,
		// but not to the other type checked.
		assertThat(userManagementService.isUserUnderLegalHoldForUserNameAndDevice(cloudId, "bob", "ONEDRIVE")).isTrue();
		assertThat(userManagementService.isUserUnderLegalHoldForUserNameAndDevice(cloudId, "bob", "OUTLOOK")).isFalse();

		Device drive = device(cloudId, "od-1", "bob", "ONEDRIVE");
		upload(cloudId, drive, "docs", "a.txt", "v1");
		BackUpImage a = upload(cloudId, drive, "docs", "a.txt", "v2");
		upload(cloudId, drive, "docs", "b.txt", "b");
		// The overview starts at 10 so that the deletion below shows in it; the expected value
		// afterwards is 8.
		DeviceBackupOverView overView = new DeviceBackupOverView();
		overView.setDeviceUUID("od-1");
		overView.setStorageUtilized(10);
		deviceManagementService.updateDeviceBackupOverView(cloudId, overView);

		// A FILE deletion by one revision's id is expected to drop every revision of a.txt and
		// leave b.txt.
		dataAgingService.deleteDetailsFromUserAndDevice(cloudId, delete(name, DeleteDto.TYPE.FILE, a.getId()));
		assertThat(backUpImageDao.getVersions(cloudId, name, "a.txt", "docs", drive, false)).isEmpty();
		assertThat(backupService.readFromBackUpTable(cloudId, name, "docs", "b.txt", drive)).isNotNull();
		assertThat(deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId, "od-1").getStorageUtilized())
				.isEqualTo(8);

		BackUpImage docs = backupService.readFromBackUpTable(cloudId, name, null, "docs", drive);
		// A FOLDER deletion removes the folder record and everything beneath it.
		dataAgingService.deleteDetailsFromUserAndDevice(cloudId, delete(name, DeleteDto.TYPE.FOLDER, docs.getId()));
		assertThat(backupService.readFromBackUpTable(cloudId, name, "docs", "b.txt", drive)).isNull();
		assertThat(backupService.readFromBackUpTable(cloudId, name, null, "docs", drive)).isNull();

		// a folder of the device's "/" (stored under "ROOT") takes what lies under its absolute path
		upload(cloudId, drive, "/Users/bob", "c.txt", "c");
		// The top folder of an absolute path is stored with path "ROOT", and deleting it reaches
		// c.txt under "/Users/bob".
		BackUpImage users = backupService.readFromBackUpTable(cloudId, name, "ROOT", "Users", drive);
		assertThat(backupService.readFromBackUpTable(cloudId, name, "/Users/bob", "c.txt", drive)).isNotNull();
		dataAgingService.deleteDetailsFromUserAndDevice(cloudId, delete(name, DeleteDto.TYPE.FOLDER, users.getId()));
		assertThat(backupService.readFromBackUpTable(cloudId, name, "/Users/bob", "c.txt", drive)).isNull();
	}

	private static DeleteDto delete(String cloudName, DeleteDto.TYPE type, ObjectId backupId) {
		// Device "od-1" and user "bob" are fixed, so this helper fits only the legal-hold test.
		DeleteDto dto = new DeleteDto();
		dto.setType(type);
		dto.setBackUpId(backupId.toString());
		dto.setDeviceUUID("od-1");
		dto.setUserName("bob");
		dto.setCloudName(cloudName);
		return dto;
	}

	// DELETE backup/thrash/all
	@Test
	void emptyingTheTrashRemovesEveryRevisionOfDeletedFilesAndTheirBytes() {
		int cloudId = 1010;
		String name = cloudName(cloudId);
		Device device = device(cloudId, "tr-1", "alice", "Windows");
		BackUpImage gone = upload(cloudId, device, "docs", "gone.txt", "bytes to drop");
		upload(cloudId, device, "docs", "kept.txt", "kept");
		// Marks gone.txt as deleted through a deletion-only crawl, so it reaches the trash.
		backupDelegate.validateBackUpFilesNew(cloudId, name, "tr-1",
				crawl(new ArrayList<>(), new ArrayList<>(List.of(crawled("docs", "gone.txt", null)))), false, device);

		List<BackUpImage> trash = backupService.getAlldeletedResourceRevision(cloudId, name, device);
		// Two trash entries, both gone.txt, are expected from a single upload and its deletion;
		// kept.txt is not among them.
		assertThat(trash).extracting(BackUpImage::getFileName).containsOnly("gone.txt").hasSize(2);
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName(name);
		// Purging takes the listed revisions. Afterwards none remain, the uploaded bytes file is
		// gone, and kept.txt stays present.
		backupDeleteTimerService.deleteBackUpEntryFromTrashDirectly(cloudId, name, cloud, trash);

		assertThat(backUpImageDao.getVersions(cloudId, name, "gone.txt", "docs", device, false)).isEmpty();
		assertThat(stored(cloudId, gone)).doesNotExist();
		assertThat(backupService.readFromBackUpTable(cloudId, name, "docs", "kept.txt", device).isPresent()).isTrue();
	}

	// I: POST save/files/ah/ and GET bsportal/load/backup/ah/
	@Test
	void batchFileHistoryIsSavedPerBatchAndLoadedBack() {
		int cloudId = 1011;
		String name = cloudName(cloudId);
		// A fresh id, so no other batch shares it. c.txt goes to batch "-1" and must not show up.
		String batchId = new ObjectId().toString();
		backupBatchAHService.saveBackupActivityHistory(cloudId, name, "alice", batch(batchId, "a.txt", "1536"));
		backupBatchAHService.saveBackupActivityHistory(cloudId, name, "alice", batch(batchId, "b.txt", "0"));
		backupBatchAHService.saveBackupActivityHistory(cloudId, name, "alice", batch("-1", "c.txt", "1"));

		// The size "1536" is expected back formatted as "1.5 kB", while "0" stays "0". The files
		// come back in the order they were saved.
		assertThat(backupBatchAHService.loadAllFilesForBatch(cloudId, batchId, name, "alice"))
				.extracting(BackupHistoryFileElement::getFileName, BackupHistoryFileElement::getSize)
				.containsExactly(org.assertj.core.groups.Tuple.tuple("a.txt", "1.5 kB"),
						org.assertj.core.groups.Tuple.tuple("b.txt", "0"));
		// An id with no saved files gives an empty list.
		assertThat(backupBatchAHService.loadAllFilesForBatch(cloudId, new ObjectId().toString(), name, "alice"))
				.isEmpty();
	}

	private static BackupBatchElement batch(String batchId, String fileName, String size) {
		// One file per batch element, with path "docs" and status "SUCCESS".
		BackupHistoryFileElement file = new BackupHistoryFileElement();
		file.setFileName(fileName);
		file.setFilePath("docs");
		file.setSize(size);
		file.setStatus("SUCCESS");
		BackupBatchElement batch = new BackupBatchElement();
		batch.setBatchId(batchId);
		batch.setBackupHistoryFileElements(new ArrayList<>(List.of(file)));
		return batch;
	}

	// J: GET search/backup/file
	@Test
	void searchFindsTheUsersDeviceByNameAndTheSharePointSite() {
		int cloudId = 1012;
		user(cloudId, "alice", null);
		device(cloudId, "se-1", "alice", "Windows");
		device(cloudId, "se-2", "bob", "Windows");
		Device site = device(cloudId, "se-3", "alice", "Windows");
		// A device name containing the constant's name is expected to make this the device that
		// getSPDeviceForUserName returns for alice; bob has none.
		site.setDeviceName("Team " + CPHelperConstant.MICROSOFT_SHAREPOINT_DEVICE);
		deviceManagementService.updateDevice(cloudId, site);

		assertThat(deviceManagementService.getDeviceByName(cloudId, "se-1-pc", "alice").getDeviceUUID())
				.isEqualTo("se-1");
		// Lookup by name is per user, so bob's "se-2-pc" is not found for alice.
		assertThat(deviceManagementService.getDeviceByName(cloudId, "se-2-pc", "alice")).isNull();
		assertThat(deviceManagementService.getSPDeviceForUserName(cloudId, "alice").getDeviceUUID()).isEqualTo("se-3");
		assertThat(deviceManagementService.getSPDeviceForUserName(cloudId, "bob")).isNull();
		assertThat(userManagementService.getUserDetails(cloudId, cloudName(cloudId), "alice").getUserName())
				.isEqualTo("alice");
	}

	@Test
	void licenceCheckedEndpointsAnswerTheRefusalEvenWithAStoredTokenAndDevice() {
		int cloudId = 1014;
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName(cloudName(cloudId));
		// A cloud record, a device and a token tied to that device are all saved, yet both
		// requests are expected to get 401.
		mongoTemplate.save(cloud, "cloud");
		device(cloudId, "lc-1", "alice", "Windows");
		AuthorizationTokens token = new AuthorizationTokens();
		token.setToken("tok-1014");
		token.setUser(user(cloudId, "alice", null));
		token.setDeviceUUID("lc-1");
		mongoTemplate.save(token, "authorizationTokens_" + cloudId);
		HttpHeaders headers = new HttpHeaders();
		// The token travels in a header named "token".
		headers.set("token", "tok-1014");
		headers.setContentType(MediaType.APPLICATION_JSON);

		assertThat(rest.exchange("/cloud/bk1014/crawl/backup", HttpMethod.POST, new HttpEntity<>(
				crawl(new ArrayList<>(), new ArrayList<>()), headers), String.class).getStatusCode().value())
				.isEqualTo(401);
		assertThat(rest.exchange("/cloud/bk1014/backup/upload", HttpMethod.PUT, new HttpEntity<>("bytes", headers),
				String.class).getStatusCode().value()).isEqualTo(401);
	}
}
