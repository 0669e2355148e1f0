/*
 * Exercises BackupService as the backup endpoints use it, against MongoDB collections named with a
 * per-test cloud id suffix and against the backup folder on disk. The helpers register a device,
 * turn a temp file into an ADDED revision, or save a DELETED marker, so each test builds the same
 * catalogue state an agent would. Each test uses its own cloud id (900 to 915), which keeps
 * collections such as "rwSample_" + c or "reBackUpImage_" + c apart between tests. Within a test
 * the order of calls matters: later assertions read what earlier uploads, deletes and saves wrote.
 */
package com.zallavia.backup.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

import com.zallavia.IntegrationTestBase;
import com.zallavia.bluvault.backup.exception.ParacloudBackupException;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.backup.to.BackupRequestTO;
import com.zallavia.bluvault.backup.util.ObjectConversionHelper;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.ActionStatusElement;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.paracloud.element.BackupAttemptElement;
import com.zallavia.paracloud.element.BackupElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.MailElement;
import com.zallavia.paracloud.element.PGInfoElement;
import com.zallavia.paracloud.element.StatisticsElement;
import com.zallavia.paracloud.to.DownloadTO;
import com.zallavia.paracloud.util.PathGenerator;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackUpImageStatistics;
import com.zallavia.pcbd.domain.BackupAttempt;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupLog;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ExternalStorageFileImage;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.User;

/**
 * The backup catalogue jobs (003_backup BackupService), through the service the backup endpoints
 * call, on the MongoDB stand-in and the backup folder under the mount point.
 */
class BackupServiceJobsTest extends IntegrationTestBase {

	private static final String CLOUD = "vault";

	/**
	 * Service under test; every assertion goes through it, except where a raw collection is seeded
	 * or checked.
	 */
	@Autowired
	private BackupService backupService;
	/**
	 * Used only by device() to persist each test device under its cloud id.
	 */
	@Autowired
	private DeviceDao deviceDao;
	/**
	 * Lets the deleted-file test save a DeletedBackupFile directly, without a service call.
	 */
	@Autowired
	private BackUpImageDao backUpImageDao;
	/**
	 * Resolves per-cloud configuration, here the backup folder base path, to check the bytes
	 * written by an upload.
	 */
	@Autowired
	private CloudConfigRegistry registry;
	/**
	 * Seeds and reads raw collections whose names end in "_" plus the cloud id, for records the
	 * service only reads or only writes.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;
	/**
	 * Writes a sync record into the same catalogue, so the dedup test can check that backup
	 * lookups pass over it.
	 */
	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	/**
	 * Builds and stores a device for one cloud id; the tests then pass d.getId() and the Device
	 * itself to the service.
	 */
	private Device device(int cloudId, String uuid, String osType) {
		Device device = new Device();
		device.setDeviceUUID(uuid);
		// The name "laptop-" + uuid comes back as the file's device owner, e.g. "laptop-dev-902"
		// in the versions test.
		device.setDeviceName("laptop-" + uuid);
		// Every per-user query in the tests (statistics, chunk records, dedup, storage used) asks
		// for this user.
		device.setUserName("alice");
		device.setOsType(osType);
		// The OS string doubles as the device type; the mail test passes Device.TYPE product
		// strings here to get mail handling.
		device.setDeviceType(osType);
		deviceDao.updateDevice(cloudId, device);
		return device;
	}

	/** As BackupUploadDelegateImpl.uploadFile: the received file becomes a revision (size in KB). */
	private BackUpImage upload(int cloudId, Device device, String path, String name, String content)
			throws IOException {
		// The received file lives in DATA_DIR, as if the upload endpoint had written it before
		// handing it to the service.
		File received = Files.createTempFile(DATA_DIR, "upload", ".tmp").toFile();
		Files.writeString(received.toPath(), content);
		BackupElement element = new BackupElement();
		element.setFileCompletePath(path);
		element.setFileName(name);
		// The MD5 of the content identifies the stored bytes: PathGenerator derives the fs path
		// from it, and the dedup lookups search by it.
		element.setMd5Checksum(DigestUtils.md5Hex(content));
		element.setPresent(true);
		// Size is stored in KB, rounded up: "alpha" (5 bytes) gives ceil(5/1024) = 1, 1500 bytes
		// gives 2, 5000 bytes gives 5.
		element.setSize((long) Math.ceil(received.length() / 1024.0));
		// A fixed client modified time; ordering and time filters in the tests rely on server
		// modified time instead.
		element.setLastClientModifiedTime(1000);
		BackUpImage image = new BackUpImage();
		// Copies the element into the image for this device with status ADDED and the
		// checksum-based fs path; the stored file sits at base folder + device UUID + "/" + that
		// path.
		ObjectConversionHelper.convertToBackUpImage(element, device.getDeviceUUID(), image, device, false,
				PathGenerator.getFsPath(element.getMd5Checksum()), CPHelperConstant.REVISION_STATUS.ADDED.toString());
		// Both the file and its byte length go to the service; afterwards the tests read getId(),
		// getfSPath() and getLastServerModifiedTime() from the same image object.
		backupService.createRevisionForFile(cloudId, CLOUD, received, image, received.length());
		return image;
	}

	/** As BackupDelegateImpl.markDeleteFilesNew: a DELETED revision per file the agent reports gone. */
	private void markDeleted(int cloudId, Device device, String path, String name) {
		// Only path and name are set, so the marker has no checksum, and null is passed for its
		// file system path.
		BackUpImage gone = new BackUpImage();
		gone.setDevicePath(path);
		gone.setFileName(name);
		BackUpImage marker = new BackUpImage();
		// The same conversion as an upload, but with status DELETED and the extra false flag.
		ObjectConversionHelper.convertToBackUpImage(gone, device.getDeviceUUID(), marker, device, false, null,
				CPHelperConstant.REVISION_STATUS.DELETED.toString(), false);
		// The user name is set on the marker directly, after the conversion and before saving.
		marker.setUserName(device.getUserName());
		// Saved into the device's destination collection; afterwards the file is left out of
		// normal listings, restore refuses it with 507, and it counts as one more revision of that
		// file.
		backupService.saveBatchEntry(cloudId, CLOUD, List.of(marker), device.getDestCollection());
	}

	/**
	 * Both helpers reduce a list to file names, so assertions can compare names with or without
	 * order.
	 */
	private static List<String> names(List<BackupElement> elements) {
		return elements.stream().map(BackupElement::getFileName).collect(Collectors.toList());
	}

	private static List<String> fileNames(List<FileElement> elements) {
		return elements.stream().map(FileElement::getFileName).collect(Collectors.toList());
	}

	/**
	 * Three uploads at three levels (docs, docs/2024, and no path) give the implicit folders that
	 * every browse call below is checked against.
	 */
	@Test
	void uploadsBuildTheTreeThatTheDeviceBrowses() throws IOException {
		int c = 900;
		Device d = device(c, "dev-900", "Linux");
		// Folder entries "docs" and "2024" are never saved explicitly; the assertions expect them
		// from the upload paths alone.
		BackUpImage a = upload(c, d, "docs", "a.txt", "alpha");
		BackUpImage b = upload(c, d, "docs/2024", "b.jpg", "bravo");
		upload(c, d, null, "notes.txt", "notes");

		// The stored copy is checked byte for byte at base folder + "dev-900/" + the fs path the
		// upload set.
		assertThat(new File(registry.get(c).getPropertyFileValueZallaviaBackupFolderBasePath(CLOUD) + "dev-900/"
				+ a.getfSPath())).hasContent("alpha");
		// A null parent lists the top level: the implicit folder "docs" and the file uploaded with
		// a null path.
		assertThat(names(backupService.getChildren(c, CLOUD, null, d.getId(), false)))
				.containsExactlyInAnyOrder("docs", "notes.txt");
		// A path lists only direct children: the subfolder "2024" and a.txt, not b.jpg one level
		// further down.
		assertThat(names(backupService.getChildren(c, CLOUD, "docs", d.getId(), false)))
				.containsExactlyInAnyOrder("2024", "a.txt");
		// docs/2024 holds only b.jpg, so get(0) is that file.
		BackupElement jpg = backupService.getChildren(c, CLOUD, "docs/2024", d.getId(), false).get(0);
		assertThat(jpg.getBackupId()).isEqualTo(b.getId().toString());
		// The thumbnail path is "/t/backup/" + device UUID + "/" + fs path.
		assertThat(jpg.getThumbnailPath()).isEqualTo("/t/backup/dev-900/" + b.getfSPath());
		// An unknown folder yields null, not an empty list; callers must check for null.
		assertThat(backupService.getChildren(c, CLOUD, "nothing", d.getId(), false)).isNull();
		assertThat(names(backupService.getChildrenForContainer(c, CLOUD, d.getId(), "docs")))
				.containsExactlyInAnyOrder("2024", "a.txt");
		// This variant takes "" rather than null for the top level and returns the same two names.
		assertThat(names(backupService.getChildrenByFolder(c, CLOUD, "", d).getFileElementList()))
				.containsExactlyInAnyOrder("docs", "notes.txt");
		assertThat(names(backupService.getChildrenForAgent(c, CLOUD, "docs", d, false, "", false)))
				.containsExactlyInAnyOrder("2024", "a.txt");
		// Only folders come back, at every depth, so "2024" appears next to "docs" and no files
		// do.
		assertThat(fileNames(backupService.getBackedUpFolders(c, CLOUD, d).getFileElementList()))
				.containsExactlyInAnyOrder("docs", "2024");
		// The flat latest list mixes folders and files from all levels: 2 folders and 3 files.
		assertThat(fileNames(backupService.getLatestFileList(c, CLOUD, d, false).getFileElementList()))
				.containsExactlyInAnyOrder("docs", "2024", "a.txt", "b.jpg", "notes.txt");
		// Narrowing by path and name returns the single latest revision of docs/a.txt with the
		// checksum of "alpha".
		assertThat(backupService.getLatestFileList(c, CLOUD, d, "docs", "a.txt", false).getFileElementList())
				.extracting(FileElement::getFileCompletePath, FileElement::getMd5checksum)
				.containsExactly(tuple("docs", DigestUtils.md5Hex("alpha")));
		// From the top at depth 0 the recursive folder list gives "docs" a null complete path and
		// "2024" the path "docs".
		assertThat(backupService.getLatestFolderListRecursive(c, CLOUD, d, "", 0).getFileElementList())
				.extracting(FileElement::getFileCompletePath, FileElement::getFileName)
				.containsExactlyInAnyOrder(tuple(null, "docs"),
						tuple("docs", "2024"));
		assertThat(backupService.getAllBackedUpDevice(c, CLOUD)).singleElement()
				.satisfies(e -> assertThat(e.getDeviceId()).isEqualTo(d.getId().toString()));
		// Reads the current revision by path and name; the id is the one the upload set.
		assertThat(backupService.readFromBackUpTable(c, CLOUD, "docs", "a.txt", d).getId()).isEqualTo(a.getId());
		// Only the checksum is filled in, so matching is on MD5 alone; bravo's checksum finds b.
		FileElement known = new FileElement();
		known.setMd5checksum(DigestUtils.md5Hex("bravo"));
		assertThat(backupService.getExistingFieldsComparingWithTable(c, CLOUD, List.of(known), d))
				.extracting(BackUpImage::getId).containsExactly(b.getId());
		// Dedup lookup by user and checksum returns the id of the revision holding those bytes.
		assertThat(backupService.getBackupIDForDedupifiedFile(c, CLOUD, "alice", DigestUtils.md5Hex("alpha")))
				.isEqualTo(a.getId());
	}

	/**
	 * Adding a base folder stores it flagged as base backup and creates its parent folders; adding
	 * it again, by a slash variant of the path, reports a conflict.
	 */
	@Test
	void addFolderStoresANamedBaseFolderOnceAndMarksAnExistingOne() throws IOException {
		int c = 901;
		Device d = device(c, "dev-901", "Linux");
		upload(c, d, "docs", "a.txt", "alpha");
		BackupElement folder = new BackupElement();
		// The trailing slash is deliberate: the returned element shows it stripped to "work".
		folder.setFileCompletePath("work/");
		folder.setFileName("projects");
		folder.setFolder(true);

		// The first add of work/projects is not a conflict.
		BackupRequestTO added = backupService.checkIfBaseFolderExists(c, CLOUD, d, folder);
		assertThat(added.isConflict()).isFalse();
		assertThat(added.getBackupElement().getFileName()).isEqualTo("projects");
		assertThat(added.getBackupElement().getFileCompletePath()).isEqualTo("work");
		// The base folder is stored with this device's UUID and the base-backup flag.
		BackUpImage stored = backupService.getBackUpImage(c, CLOUD, "projects", "work", "dev-901");
		assertThat(stored.isBaseBackup()).isTrue();
		assertThat(stored.getDeviceUUID()).isEqualTo("dev-901");
		// The parent "work" is stored as a folder entry with a null path, i.e. at the top.
		assertThat(backupService.getBackUpImage(c, CLOUD, "work", null, "dev-901").isFolder()).isTrue();

		// Same folder, path without the slash: a conflict, so both spellings lead to the same
		// stored entry.
		BackupElement again = new BackupElement();
		again.setFileCompletePath("work");
		again.setFileName("projects");
		assertThat(backupService.checkIfBaseFolderExists(c, CLOUD, d, again).isConflict()).isTrue();
		// "docs" exists only as an implicit folder from the upload, and adding it is not a
		// conflict.
		BackupElement docs = new BackupElement();
		docs.setFileName("docs");
		docs.setFileCompletePath("");
		assertThat(backupService.checkIfBaseFolderExists(c, CLOUD, d, docs).isConflict()).isFalse();
		// Both projects and docs now come back as base folders.
		assertThat(backupService.getBaseFolders(c, CLOUD, d, true).getFileElementList())
				.extracting(FileElement::getFileName).containsExactlyInAnyOrder("projects", "docs");

		// a path with a trailing slash below another folder
		BackupElement nested = new BackupElement();
		// With a nested path and trailing slash, "team" must be created under "home" as a folder.
		nested.setFileCompletePath("home/team/");
		nested.setFileName("reports");
		assertThat(backupService.checkIfBaseFolderExists(c, CLOUD, d, nested).isConflict()).isFalse();
		assertThat(backupService.getBackUpImage(c, CLOUD, "team", "home", "dev-901").isFolder()).isTrue();
	}

	/**
	 * Two revisions of one file, checked newest first, with filtering by time and lookups by id.
	 */
	@Test
	void versionsAndFileInfoComeNewestFirst() throws IOException, InterruptedException {
		int c = 902;
		Device d = device(c, "dev-902", "Linux");
		BackUpImage first = upload(c, d, "docs", "report.txt", "first draft");
		// The pause makes the second revision's server modified time later, which the newest-first
		// order below depends on.
		Thread.sleep(5);
		// 1500 bytes is ceil(1500/1024) = 2 KB, against 1 KB for the 11-byte first draft.
		BackUpImage second = upload(c, d, "docs", "report.txt", "x".repeat(1500));

		List<BackupElement> versions = backupService.getVersions(c, CLOUD, "report.txt", "docs", d, "");
		assertThat(versions).extracting(BackupElement::getBackupId).containsExactly(second.getId().toString(),
				first.getId().toString());
		// Sizes follow the same newest-first order: 2 KB, then 1 KB.
		assertThat(versions).extracting(BackupElement::getSize).containsExactly(2L, 1L);
		assertThat(versions.get(0).getFileDeviceOwner()).isEqualTo("laptop-dev-902");
		// Passing the first revision's server time as a string leaves out the later revision, so
		// only first comes back.
		assertThat(backupService.getVersions(c, CLOUD, "report.txt", "docs", d,
				String.valueOf(first.getLastServerModifiedTime()))).extracting(BackupElement::getBackupId)
				.containsExactly(first.getId().toString());
		// An unknown file gives null rather than an empty list.
		assertThat(backupService.getVersions(c, CLOUD, "none.txt", "docs", d, "")).isNull();
		// File info describes the latest revision, here second with the 1500-byte checksum.
		BackupElement info = backupService.getBackUpImageInfo(c, CLOUD, "report.txt", "docs", d);
		assertThat(info.getId()).isEqualTo(second.getId().toString());
		assertThat(info.getMd5Checksum()).isEqualTo(DigestUtils.md5Hex("x".repeat(1500)));
		assertThat(backupService.getBackUpImageForId(c, first.getId().toString(), d).getMd5Checksum())
				.isEqualTo(DigestUtils.md5Hex("first draft"));
		assertThat(backupService.getBackupFileForID(c, first.getId(), d).getId()).isEqualTo(first.getId());
		assertThat(backupService.getBackupImageByObjId(d, second.getId().toString(), c).getFileName())
				.isEqualTo("report.txt");
		// No chunk record was saved for this upload, so the chunk name list is empty.
		assertThat(backupService.getChunkFileNamesForId(c, CLOUD, "alice", second.getId().toString())).isEmpty();
		assertThat(backupService.getDeviceById(c, d.getId()).getDeviceUUID()).isEqualTo("dev-902");
	}

	/**
	 * Restores the stored bytes on a Windows device and expects response code 507 for a file never
	 * uploaded and for one marked deleted.
	 */
	@Test
	void restoreReadsTheStoredBytesBackAndRefusesWhatIsGone() throws IOException {
		int c = 903;
		Device d = device(c, "dev-903", "Windows 10");
		// 11 + 3000 = 3011 ASCII characters, so the byte count equals the character count in the
		// size check below.
		String content = "restore me " + "y".repeat(3000);
		BackUpImage stored = upload(c, d, "C:/data", "keep.txt", content);

		// The file was stored under "C:/data" and is asked for with backslashes; on this Windows
		// device the two must match.
		DownloadTO download = backupService.restoreFile(c, CLOUD, "keep.txt", "C:\\data", d);
		try (InputStream in = download.getInputStream()) {
			assertThat(new String(in.readAllBytes(), StandardCharsets.UTF_8)).isEqualTo(content);
		}
		// The download size is the byte length, 3011, not the 3 KB stored on the revision.
		assertThat(download.getSize()).isEqualTo(content.length());
		assertThat(download.getMd5()).isEqualTo(stored.getMd5Checksum());

		// A name that was never uploaded raises ParacloudBackupException with response code 507.
		assertThatThrownBy(() -> backupService.restoreFile(c, CLOUD, "missing.txt", "C:/data", d))
				.isInstanceOfSatisfying(ParacloudBackupException.class, e -> assertThat(e.getResponseCode()).isEqualTo(507));
		// After a DELETED marker the same file is refused with 507 even though its bytes were
		// stored.
		markDeleted(c, d, "C:/data", "keep.txt");
		assertThatThrownBy(() -> backupService.restoreFile(c, CLOUD, "keep.txt", "C:/data", d))
				.isInstanceOfSatisfying(ParacloudBackupException.class, e -> assertThat(e.getResponseCode()).isEqualTo(507));
	}

	/**
	 * Deleted files stay visible on request, their revisions can be removed one by one or in a
	 * batch, and a rebackup entry is removed together with its revision.
	 */
	@Test
	void deletedFilesAreListedAndTheirRevisionsAndRebackupEntriesRemoved() throws IOException {
		int c = 904;
		Device d = device(c, "dev-904", "Linux");
		BackUpImage v1 = upload(c, d, "trash", "old.txt", "old one");
		BackUpImage v2 = upload(c, d, "trash", "old.txt", "old two");
		BackUpImage kept = upload(c, d, "trash", "kept.txt", "kept");
		markDeleted(c, d, "trash", "old.txt");

		// The default listing hides old.txt once it is marked deleted.
		assertThat(names(backupService.getChildren(c, CLOUD, "trash", d.getId(), false))).containsExactly("kept.txt");
		// With the flag set, the deleted file is listed too, with present false.
		assertThat(backupService.getChildren(c, CLOUD, "trash", d.getId(), true)).extracting(BackupElement::getFileName,
				BackupElement::isPresent).contains(tuple("old.txt", false));
		List<BackUpImage> deleted = backupService.getAlldeletedResourceRevision(c, CLOUD, d);
		// Three entries for old.txt: the two uploads plus the DELETED marker.
		assertThat(deleted).extracting(BackUpImage::getFileName).containsOnly("old.txt").hasSize(3);

		// Removing v1 leaves two versions: v2 and the marker.
		backupService.deleteBackupFile(c, CLOUD, v1.getId());
		assertThat(backupService.getVersions(c, CLOUD, "old.txt", "trash", d, "")).hasSize(2);
		// Several ids go in one call; once these are gone getVersions returns null for old.txt.
		backupService.deleteBackupFiles(c, CLOUD, "alice", deleted.get(0).getId().toString(), v2.getId().toString());
		assertThat(backupService.getVersions(c, CLOUD, "old.txt", "trash", d, "")).isNull();

		// A rebackup entry is written straight to "reBackUpImage_" + c, sharing the id of
		// kept.txt's revision.
		ReBackUpImage again = new ReBackUpImage();
		again.setId(kept.getId());
		again.setDeviceId(d.getId().toString());
		again.setDevicePath("trash");
		again.setFileName("kept.txt");
		again.setUserName("alice");
		mongoTemplate.save(again, "reBackUpImage_" + c);
		Cloud cloud = new Cloud();
		cloud.setCloudId(c);
		cloud.setCloudName(CLOUD);
		// The entry is reported under the files-not-to-add list, identified by its backup id.
		assertThat(backupService.getFilesForReBackup(cloud, "alice", "dev-904").getFilesNotToAddList()
				.getFileElementList()).extracting(FileElement::getBackupId).containsExactly(kept.getId().toString());
		assertThat(backupService.getAllReBkpList(c, d.getId().toString())).hasSize(1);
		// One call removes both the rebackup entry and the revision, which the next two checks
		// confirm.
		backupService.deleteFileInRebackupAndBackup(c, CLOUD, kept.getId());
		assertThat(backupService.getAllReBkpList(c, d.getId().toString())).isEmpty();
		assertThat(backupService.getBackupFileForID(c, kept.getId(), d)).isNull();
	}

	/**
	 * A chunk record, the storage place, table info and a batch delete that takes a string which
	 * is not an object id.
	 */
	@Test
	void externalStorageRecordsAreKeptPerBackedUpFile() throws IOException {
		int c = 914;
		Device d = device(c, "dev-914", "Linux");
		BackUpImage file = upload(c, d, "docs", "big.bin", "chunked content");
		// The chunk record shares the revision's id, which ties it to big.bin.
		BackupFile chunks = new BackupFile();
		chunks.setId(file.getId());
		ChunkFile chunk = new ChunkFile();
		chunk.setFileName("chunk-0");
		chunk.setMd5("c0");
		chunks.setChunkFiles(List.of(chunk));
		// Stored and read back by cloud, user and the id as a string.
		backupService.saveBackupFileInfo(c, CLOUD, "alice", chunks);
		assertThat(backupService.getBackupFile(c, CLOUD, "alice", file.getId().toString()).getChunkFiles())
				.extracting(ChunkFile::getFileName).containsExactly("chunk-0");

		// Sets the revision's storage place to "CLOUD", visible through the normal path lookup.
		backupService.updateODBstatusOfFile(c, CLOUD, file.getId(), "CLOUD");
		assertThat(backupService.getBackUpImage(c, CLOUD, "big.bin", "docs", "dev-914").getStoragePlace())
				.isEqualTo("CLOUD");
		// A property set on the element is expected as a top-level field of the "pgInfo_" + c
		// document, next to tableName.
		PGInfoElement info = new PGInfoElement();
		info.setProperty("rows", 5);
		backupService.savePGInfo(c, "backupimage", info);
		assertThat(mongoTemplate.findOne(new Query(), Document.class, "pgInfo_" + c))
				.containsEntry("tableName", "backupimage").containsEntry("rows", 5);

		// "not-an-id" is passed along with a valid id; the call must still delete both the chunk
		// record and the revision.
		backupService.deleteBackupFiles(c, CLOUD, "alice", file.getId().toString(), "not-an-id");
		assertThat(backupService.getBackupFile(c, CLOUD, "alice", file.getId().toString())).isNull();
		assertThat(backupService.getBackUpImage(c, CLOUD, "big.bin", "docs", "dev-914")).isNull();
	}

	/**
	 * Search is case-insensitive on names, pages its results, and leaves out files that match a
	 * sample by name or by checksum.
	 */
	@Test
	void searchFindsNamesAndLeavesOutRansomwareSamples() throws IOException {
		int c = 905;
		Device d = device(c, "dev-905", "Linux");
		upload(c, d, "docs", "Report-2023.txt", "r1");
		upload(c, d, "docs/old", "report-2022.txt", "r2");
		upload(c, d, "docs", "HOW_TO_DECRYPT.txt", "ransom note");
		upload(c, d, "docs", "invoice.pdf", "sample payload");
		// Matches HOW_TO_DECRYPT.txt only by name, in a different case; its checksum "0" matches
		// nothing.
		mongoTemplate.insert(new Document("fileName", "how_to_decrypt.txt").append("md5", "0"), "rwSample_" + c);
		// Matches invoice.pdf only by the checksum of "sample payload"; its name "x" matches
		// nothing.
		mongoTemplate.insert(new Document("fileName", "x").append("md5", DigestUtils.md5Hex("sample payload")),
				"rwSample_" + c);

		// "REPORT" finds both report files, including the one in docs/old, whatever the case of
		// their names.
		List<BackupElement> found = backupService.getFilesForSearchStr(c, CLOUD, "REPORT", d, 10, 0)
				.getFileElementList();
		assertThat(found).extracting(BackupElement::getFileName).containsExactlyInAnyOrder("Report-2023.txt",
				"report-2022.txt");
		assertThat(found).allSatisfy(e -> assertThat(e.getDeviceUUID()).isEqualTo("dev-905"));
		// The last two arguments are 1 and 1 here, and exactly one of the two matches comes back.
		assertThat(backupService.getFilesForSearchStr(c, CLOUD, "report", d, 1, 1).getFileElementList()).hasSize(1);
		// "." matches every uploaded name, yet both sample matches are left out.
		assertThat(backupService.getFilesForSearchStr(c, CLOUD, ".", d, 10, 0).getFileElementList())
				.extracting(BackupElement::getFileName).doesNotContain("HOW_TO_DECRYPT.txt", "invoice.pdf");
		// The ransom-note name is hidden from the folder listing too, not just from search.
		assertThat(names(backupService.getChildren(c, CLOUD, "docs", d.getId(), false))).doesNotContain(
				"HOW_TO_DECRYPT.txt");
		// An empty search string yields null.
		assertThat(backupService.getFilesForSearchStr(c, CLOUD, "", d, 10, 0)).isNull();
	}

	/**
	 * Statistics rows add up per extension and are shown in readable units; storage used adds up
	 * the revisions' KB sizes.
	 */
	@Test
	void statisticsAndStorageUsedPerUser() throws IOException {
		int c = 906;
		Device d = device(c, "dev-906", "Linux");
		// 5000 bytes is 5 KB and one byte is 1 KB, which gives the total of 6 at the end.
		upload(c, d, "docs", "big.txt", "z".repeat(5000));
		upload(c, d, "docs", "small.txt", "z");
		// One row object is saved three times with changed fields.
		BackUpImageStatistics row = new BackUpImageStatistics();
		row.setUserName("alice");
		row.setDeviceName("laptop");
		row.setFileExtension("txt");
		row.setNoOfFiles("3");
		row.setSize(2048);
		backupService.saveBackupStatistics(c, CLOUD, row);
		// A second txt save with 2 files must add to the first: 3 + 2 = 5 files and 2048 + 2048
		// KB.
		row.setNoOfFiles("2");
		backupService.saveBackupStatistics(c, CLOUD, row);
		// Changing the extension makes a separate jpg row rather than adding to txt.
		row.setFileExtension("jpg");
		row.setSize(3 * 1024 * 1024);
		backupService.saveBackupStatistics(c, CLOUD, row);

		// Sizes are shown from KB: 4096 KB reads "4.00 MB" and 3 * 1024 * 1024 KB reads "3.00 GB".
		assertThat(backupService.getStatistics(c, CLOUD, "alice", "laptop"))
				.extracting(StatisticsElement::getFileExtension, StatisticsElement::getSize, StatisticsElement::getNoOfFiles)
				.containsExactlyInAnyOrder(tuple("txt", "4.00 MB", "5"),
						tuple("jpg", "3.00 GB", "2"));
		// Removing the user's statistics does not touch the revisions, so storage used below is
		// still 6.
		backupService.deleteStatisticsForUser(c, CLOUD, "alice");
		assertThat(backupService.getStatistics(c, CLOUD, "alice", "laptop")).isEmpty();
		// Sum of the two revision sizes in KB: 5 + 1.
		assertThat(backupService.getStorageUsedByUser(c, "alice")).isEqualTo(5 + 1);
	}

	/**
	 * Restorable size adds up KB sizes and counts files below a folder, optionally as of a server
	 * time and with deleted files included.
	 */
	@Test
	void restorableSizeCountsFilesBelowAFolderAsTheyStoodThen() throws IOException, InterruptedException {
		int c = 907;
		Device d = device(c, "dev-907", "Linux");
		// KB sizes: p1 2048 bytes = 2, p2 3000 = 3, p3 100 = 1, p4 1025 = 2, m.mp3 1 byte = 1.
		upload(c, d, "photos", "p1.jpg", "p".repeat(2048));
		upload(c, d, "photos/2023", "p2.jpg", "q".repeat(3000));
		BackUpImage last = upload(c, d, "photos/2023/summer", "p3.jpg", "r".repeat(100));
		Thread.sleep(5);
		upload(c, d, "photos/2023/summer", "p4.jpg", "s".repeat(1025));
		upload(c, d, "music", "m.mp3", "m");

		// From the top the result is {9 KB, 5 files, 5}, 9 being 2 + 3 + 1 + 2 + 1.
		assertThat(backupService.getLatestRestorableSizeRecursive(c, CLOUD, d, "", "", "", false, false))
				.containsExactly(2 + 3 + 1 + 2 + 1, 5, 5);
		// Below photos/2023: 3 + 1 + 2 = 6 KB in 3 files, and 2 for the folders 2023 and summer.
		assertThat(backupService.getLatestRestorableSizeRecursive(c, CLOUD, d, "photos/2023", "2023", "", false,
				false)).containsExactly(3 + 1 + 2, 3, 2);
		// As of p3's server time p4 does not count yet: 3 + 1 KB in 2 files.
		assertThat(backupService.getLatestRestorableSizeRecursive(c, CLOUD, d, "photos/2023", "2023",
				String.valueOf(last.getLastServerModifiedTime()), false, false)).containsExactly(3 + 1, 2, 2);
		markDeleted(c, d, "photos", "p1.jpg");
		// Below photos the deleted p1 is left out of the file count: p2, p3 and p4 make 3.
		assertThat(backupService.getLatestRestorableSizeRecursive(c, CLOUD, d, "photos", "photos", "", false, false)[1])
				.isEqualTo(3);
		// With the include-deleted flag set, p1 is counted again, giving 4.
		assertThat(backupService.getLatestRestorableSizeRecursive(c, CLOUD, d, "photos", "photos", "", true, false)[1])
				.isEqualTo(4);
	}

	/**
	 * Absolute paths from a Mac device are browsed under a top folder named "ROOT".
	 */
	@Test
	void absolutePathsAreBrowsedAndWalkedBelowTheRootFolder() throws IOException {
		int c = 913;
		Device d = device(c, "dev-913", "Mac");
		upload(c, d, "/Users/bob", "f.txt", "top");
		upload(c, d, "/Users/bob/docs", "g.txt", "deep");

		// The top level holds only "ROOT", and "Users" sits below it.
		assertThat(names(backupService.getChildren(c, CLOUD, null, d.getId(), false))).containsExactly("ROOT");
		assertThat(names(backupService.getChildren(c, CLOUD, "ROOT", d.getId(), false))).containsExactly("Users");
		// ROOT has a null path and Users has path "ROOT", while deeper folders keep the leading
		// slash: "/Users", "/Users/bob".
		assertThat(backupService.getLatestFolderListRecursive(c, CLOUD, d, "", 0).getFileElementList())
				.extracting(FileElement::getFileCompletePath, FileElement::getFileName).containsExactlyInAnyOrder(
						tuple(null, "ROOT"), tuple("ROOT", "Users"), tuple("/Users", "bob"), tuple("/Users/bob", "docs"));
		// Two 1 KB files in 2 files, and 5 for the third value from the top.
		assertThat(backupService.getLatestRestorableSizeRecursive(c, CLOUD, d, "", "", "", false, false))
				.containsExactly(2, 2, 5);
	}

	/**
	 * Mail listings sort by sent date, shorten the body, count messages and open a message in
	 * full; a to-do folder and a Gmail label are covered as well.
	 */
	@Test
	void mailFoldersAndMessagesAreBrowsedCountedAndOpened() {
		int c = 908;
		// The Outlook product string as OS type makes this a mail device for the calls below.
		Device d = device(c, "dev-908", Device.TYPE.OUTLOOK.getProduct());
		BackUpImage inbox = new BackUpImage();
		inbox.setFileName("Inbox");
		inbox.setFolder(true);
		inbox.setPresent(true);
		inbox.setDeviceUUID("dev-908");
		// The Inbox folder is saved through createParentsAndSaveEntry, not through an upload.
		backupService.createParentsAndSaveEntry(c, CLOUD, inbox);
		// The mail helper sets the server modified time to the sent time.
		BackUpImage older = mail("m1", "Quarterly numbers attached", new Date(1_600_000_000_000L));
		BackUpImage newer = mail("m2", "Lunch on Friday at noon?", new Date(1_700_000_000_000L));
		// Both messages go into the device's destination collection in one batch.
		backupService.saveBatchEntry(c, CLOUD, Arrays.asList(older, newer), d.getDestCollection());

		// A null parent lists the folders, here only Inbox.
		assertThat(backupService.getMailChildren(c, CLOUD, null, d, 0, 10, false, new AtomicInteger(),
				new AtomicInteger(), true, true, "first", false)).extracting(MailElement::getFileName)
				.containsExactly("Inbox");
		// Messages come newest sent first, m2 before m1.
		List<MailElement> mails = backupService.getMailChildren(c, CLOUD, "Inbox", d, 0, 10, false,
				new AtomicInteger(), new AtomicInteger(), true, true, "first", false);
		assertThat(mails).extracting(MailElement::getBackupId).containsExactly(newer.getId().toString(),
				older.getId().toString());
		// The listing body is cut to 10 characters: "Lunch on F" from "Lunch on Friday at noon?".
		assertThat(mails.get(0).getBodyContent()).isEqualTo("Lunch on F");
		assertThat(mails.get(0).getSubject()).isEqualTo("subject m2");
		// Two messages in Inbox.
		assertThat(backupService.getTotalMails(c, "Inbox", d)).isEqualTo(2);
		// For the agent each message is named with ".eml" appended.
		assertThat(names(backupService.getChildrenForAgent(c, CLOUD, "Inbox", d, false, "", false)))
				.containsExactlyInAnyOrder("m1.eml", "m2.eml");
		// Opening a message returns the whole body.
		MailElement opened = backupService.getMailBackUpImageInfo(c, d, newer.getId());
		assertThat(opened.getBodyContent()).isEqualTo("Lunch on Friday at noon?");
		// The sent date is formatted "dd-MMM-yyyy HH:mm:ss" in the JVM's default time zone and
		// locale.
		assertThat(opened.getSentDate()).isEqualTo(
				new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date(1_700_000_000_000L)));
		// Both messages count as restorable files.
		assertThat(backupService.getLatestRestorableSizeRecursive(c, CLOUD, d, "", "", "", false, false)[1])
				.isEqualTo(2);
		// to-do items of two years and one without a sent date: newest first, the undated last
		BackUpImage lastYear = mail("t1", null, new Date(1_670_000_000_000L));
		// The start and reminder timestamps set here are expected back unchanged when the item is
		// opened.
		lastYear.setDevicePath("To Do");
		lastYear.setTodoStartDateTimestamp(1_669_000_000_000L);
		lastYear.setTodoReminderDateTimestamp(1_669_900_000_000L);
		BackUpImage thisYear = mail("t2", null, new Date(1_674_000_000_000L));
		thisYear.setDevicePath("To Do");
		// The helper sets the server time from new Date() before the sent date is cleared, so this
		// undated item has the newest server time of the three.
		BackUpImage undated = mail("t3", null, new Date());
		undated.setDevicePath("To Do");
		undated.setSentDate(null);
		backupService.saveBatchEntry(c, CLOUD, Arrays.asList(lastYear, thisYear, undated), d.getDestCollection());
		// Order is t2 then t1 by sent date, and t3, with no sent date, last despite its newest
		// server time.
		assertThat(backupService.getMailChildren(c, CLOUD, "To Do", d, 0, 10, false, new AtomicInteger(),
				new AtomicInteger(), true, true, "first", false)).extracting(MailElement::getFileName)
				.containsExactly("t2", "t1", "t3");
		MailElement todo = backupService.getMailBackUpImageInfo(c, d, lastYear.getId());
		assertThat(todo.getTodoStartDateTimestamp()).isEqualTo(1_669_000_000_000L);
		assertThat(todo.getTodoReminderDateTimestamp()).isEqualTo(1_669_900_000_000L);

		// A second device on the same cloud, with the Gmail product string.
		Device gmail = device(c, "dev-908g", Device.TYPE.GMAIL.getProduct());
		BackUpImage label = mail("Work", null, new Date());
		// The label has a null path and is looked up by its object id, while its messages point at
		// its odItemId.
		label.setDevicePath(null);
		label.setDeviceUUID("dev-908g");
		label.setFolder(true);
		label.setOdItemId("Label_7");
		BackUpImage labelled = mail("g1", "Gmail body text", new Date());
		// The message's path is the label's odItemId, "Label_7", not the label name "Work".
		labelled.setDevicePath("Label_7");
		labelled.setDeviceUUID("dev-908g");
		// Saved with a null destination collection.
		backupService.saveBatchEntry(c, CLOUD, Arrays.asList(label, labelled), null);
		// Passing the label's object id lists the message filed under "Label_7".
		assertThat(backupService.getMailChildren(c, CLOUD, label.getId().toString(), gmail, 0, 10, false,
				new AtomicInteger(), new AtomicInteger(), true, true, "first", false)).extracting(MailElement::getBackupId)
				.containsExactly(labelled.getId().toString());
		// The label's name "Work" is used as path and folder name here, and one file is counted
		// below it.
		assertThat(backupService.getLatestRestorableSizeRecursive(c, CLOUD, gmail, "Work", "Work", "", false, false)[1])
				.isEqualTo(1);
	}

	/**
	 * Builds an ADDED, present message for dev-908 in Inbox; the server modified time is the sent
	 * time, so sent must not be null.
	 */
	private static BackUpImage mail(String name, String body, Date sent) {
		BackUpImage mail = new BackUpImage();
		mail.setDevicePath("Inbox");
		mail.setFileName(name);
		mail.setDeviceUUID("dev-908");
		mail.setUserName("alice");
		mail.setSubject("subject " + name);
		mail.setBodyContent(body);
		mail.setSentDate(sent);
		mail.setPresent(true);
		mail.setStatus("ADDED");
		mail.setLastServerModifiedTime(sent.getTime());
		return mail;
	}

	/**
	 * Builds a batch for the device's user, name and UUID; counts are strings, and uploaded is
	 * given as "done/total".
	 */
	private static BackupBatch batch(Device d, String jobType, String status, String errorCode, long start, long end,
			String total, String uploaded) {
		BackupBatch batch = new BackupBatch();
		batch.setUserName("alice");
		batch.setDeviceName(d.getDeviceName());
		batch.setDeviceUUID(d.getDeviceUUID());
		batch.setJobType(jobType);
		batch.setStatus(status);
		batch.setErrorCode(errorCode);
		batch.setBatchStartTimestamp(start);
		batch.setBatchEndTimestamp(end);
		batch.setTotalNoOfFiles(total);
		batch.setUploadedFiles(uploaded);
		return batch;
	}

	/**
	 * Batches and their attempts make the device history, time-range reports, last-batch lookups
	 * and status changes.
	 */
	@Test
	void batchesAndAttemptsMakeTheBackupHistory() {
		int c = 909;
		Device d = device(c, "dev-909", "Linux");
		User user = new User();
		user.setUserName("alice");
		BackupBatch done = batch(d, "BACKUP", "COMPLETED", "0", 1000, 2000, "2", "2/2");
		// Saving sets the batch id, which the attempt then refers to as a string.
		backupService.saveBackupBatch(c, CLOUD, done);
		BackupAttempt attempt = new BackupAttempt();
		attempt.setBatchId(done.getId().toString());
		attempt.setDeviceName(d.getDeviceName());
		attempt.setStatus("COMPLETED");
		attempt.setErrorCode("0");
		attempt.setBatchStartTimestamp(1000);
		attempt.setBatchEndTimestamp(2000);
		attempt.setTotalNoOfFiles(2);
		// 3 * 1024 * 1024 = 3145728 read as bytes shows "3.00 MB" in the attempt list.
		attempt.setUploadedSize(String.valueOf(3 * 1024 * 1024));
		backupService.saveBackupAttempt(c, CLOUD, attempt);
		// A batch still running: no error code, end time 0, 1 of 4 files done.
		BackupBatch running = batch(d, "BACKUP", "STARTED", null, 3000, 0, "4", "1/4");
		// Saved with an empty cloud name; it still shows in the history below.
		backupService.saveBackupBatch(c, "", running);

		List<BackupActivityHistoryElement> history = backupService.getAllBackupBatchForDevice(c, CLOUD, "alice",
				"dev-909");
		// Newest start first: the STARTED batch is shown as "Data Uploading" with end 0, the
		// completed one as "Successfully Completed".
		assertThat(history).extracting(BackupActivityHistoryElement::getBatchId, BackupActivityHistoryElement::getStatus,
				BackupActivityHistoryElement::getComments, BackupActivityHistoryElement::getEndTimeLong)
				.containsExactly(
						tuple(running.getId().toString(), "Data Uploading", "Data Uploading", 0L),
						tuple(done.getId().toString(), "COMPLETED", "Successfully Completed", 2000L));
		// "2/2" uploaded gives "100 %".
		assertThat(history.get(1).getUploadedPercentage()).isEqualTo("100 %");
		assertThat(history.get(1).isAttemptIsThere()).isTrue();
		// The processed count comes from the uploaded field: "2/2" gives 2, "1/4" gives 1.
		assertThat(backupService.getAllBackupBatchBetweenTimeStamps(c, CLOUD, 0, 5000, 0, 10, "batchStartTimestamp",
				"desc")).extracting(ActionStatusElement::getStartTime, ActionStatusElement::getNoOfFilesProcessed)
				.containsExactly(tuple(1000L, 2L), tuple(3000L, 1L));
		// Only the batch starting at 3000 falls within 2500 to 5000.
		assertThat(backupService.getCountofAllBackupBatchBetweenTimeStamps(c, CLOUD, 2500, 5000)).isEqualTo(1);
		// Without the flag the latest batch, the running one, comes back; with it, the completed
		// one.
		assertThat(backupService.getLastBackupOnly(c, CLOUD, user, d, false).getId()).isEqualTo(running.getId());
		assertThat(backupService.getLastBackupOnly(c, CLOUD, user, d, true).getId()).isEqualTo(done.getId());
		// One completed batch for this device UUID.
		assertThat(backupService.getSuccessFullBackupBatchCount(c, CLOUD, "dev-909")).isEqualTo(1);
		assertThat(backupService.getLastBackupAttemptById(c, done.getId().toString()).getUploadedSize())
				.isEqualTo(attempt.getUploadedSize());
		// The attempt list shows the size formatted, the percentage and the completion comment.
		assertThat(backupService.getBackupAttemps(c, done.getId().toString()))
				.extracting(BackupAttemptElement::getUploadedSize, BackupAttemptElement::getUploadedPercentage,
						BackupAttemptElement::getComments)
				.containsExactly(tuple("3.00 MB", "100 %", "Successfully Completed"));

		// the agent's new run (batch id -1): the controller passes the device UUID, then the user
		backupService.updateBackupBatch(c, "dev-909", "alice");
		// That call changed the running batch from STARTED to INTERRUPTED.
		assertThat(backupService.getBackupBatch(c, CLOUD, running.getId().toString()).getStatus())
				.isEqualTo("INTERRUPTED");
		// Status and error code are replaced for the given batch id.
		backupService.updateBackupBatch(c, done.getId().toString(), "ABORTED", "1207", done);
		assertThat(backupService.getBackupBatch(c, "", done.getId().toString()))
				.extracting(BackupBatch::getStatus, BackupBatch::getErrorCode).containsExactly("ABORTED", "1207");

		// The log shares the batch id, and getBackupLogForBatchId reads it back for that batch and
		// device.
		BackupLog log = new BackupLog();
		log.setId(done.getId());
		log.setDeviceUUID("dev-909");
		log.setRestartId(7);
		backupService.updateBackupLog(c, CLOUD, log);
		assertThat(backupService.getBackupLogForBatchId(c, CLOUD, done, "dev-909").getRestartId()).isEqualTo(7);
	}

	/**
	 * The last restore batch, restore history saved twice with one id, and the restore-related
	 * collections.
	 */
	@Test
	void restoreBatchesKeepTheirHistory() {
		int c = 910;
		Device d = device(c, "dev-910", "Linux");
		BackupBatch first = batch(d, "RESTORE", "COMPLETED", "0", 1000, 1500, "1", "1/1");
		BackupBatch restore = batch(d, "RESTORE", "STARTED", null, 2000, 0, "3", "0/3");
		backupService.saveBackupBatch(c, CLOUD, first);
		backupService.saveBackupBatch(c, CLOUD, restore);
		// The later-started restore batch is the last one, even though it has not finished.
		assertThat(backupService.getLastRestoreBatch(c, "dev-910").getId()).isEqualTo(restore.getId());

		// BeanUtils copies the batch's matching properties, including id and job type, into the
		// history.
		RestoreHistory history = new RestoreHistory();
		BeanUtils.copyProperties(restore, history);
		history.setRestoreFolder("C:/restored");
		// Saved twice under one id: the second save's restored size "12" is kept and only one
		// document exists.
		backupService.saveRestoreHistory(c, CLOUD, history);
		history.setRestoredSize("12");
		backupService.saveRestoreHistory(c, CLOUD, history);
		RestoreHistory read = backupService.getRestoreHistoryById(c, restore.getId());
		assertThat(read).extracting(RestoreHistory::getRestoreFolder, RestoreHistory::getRestoredSize,
				RestoreHistory::getJobType).containsExactly("C:/restored", "12", "RESTORE");
		assertThat(mongoTemplate.count(new Query(), "restoreHistory_" + c))
				.isEqualTo(1);

		// Writes one document to "restoreDelFolders_" + c carrying the batch id as restoreBatchId.
		backupService.saveRestoreDetailsForDelFolders(c, restore.getId(), "dev-910");
		assertThat(mongoTemplate.findOne(new Query(), Document.class,
				"restoreDelFolders_" + c).get("restoreBatchId")).isEqualTo(restore.getId());
		// Here the batch id is stored as a string, the form deleteRestoredFilesCollById is given.
		mongoTemplate.insert(new Document("restoreBatchId", restore.getId().toString()), "restoredFiles_" + c);
		backupService.deleteRestoredFilesCollById(c, restore.getId().toString());
		assertThat(mongoTemplate.count(new Query(), "restoredFiles_" + c))
				.isZero();
	}

	/**
	 * Revision limits prune old versions, storage after a change is computed, external files are
	 * stored and listed, and deleted-file records are read back.
	 */
	@Test
	void callsNoEndpointMakesPruneRevisionsAndListTheCatalogue() throws IOException, InterruptedException {
		int c = 911;
		Device d = device(c, "dev-911", "Linux");
		BackUpImage v1 = upload(c, d, "docs", "v.txt", "v1");
		// Short pauses give the four revisions distinct server times, so oldest and newest are
		// well defined.
		Thread.sleep(2);
		upload(c, d, "docs", "v.txt", "v2");
		Thread.sleep(2);
		upload(c, d, "docs", "v.txt", "v3");
		Thread.sleep(2);
		// "v4" plus 2000 characters is 2002 bytes, 2 KB; v1 to v3 are 1 KB each.
		BackUpImage v4 = upload(c, d, "docs", "v.txt", "v4" + "w".repeat(2000));
		// With an allowed count of 3, two versions of v.txt remain afterwards.
		backupService.checkAllowedRevisionsAndChange(c, CLOUD, v4, 3, d);
		assertThat(backupService.getVersions(c, CLOUD, "v.txt", "docs", d, "")).hasSize(2);
		BackUpImage incoming = new BackUpImage();
		incoming.setFileName("v.txt");
		incoming.setDevicePath("docs");
		incoming.setSize(5);
		// An incoming 5 KB revision with 2 allowed gives 5 - 1 = 4: one 1 KB version goes, and the
		// next check shows only v4 left.
		assertThat(backupService.getStorageUtilizedAfterRevisionChange(c, CLOUD, incoming, 2, d)).isEqualTo(5 - 1);
		assertThat(backupService.getVersions(c, CLOUD, "v.txt", "docs", d, "")).extracting(BackupElement::getBackupId)
				.containsExactly(v4.getId().toString());
		assertThat(backupService.getBackupImageForDeviceUUID(c, CLOUD, "v.txt", "docs", "dev-911").getId())
				.isEqualTo(v4.getId());
		// The current revision is v4, 2 KB.
		assertThat(backupService.getBackUpImage(c, CLOUD, "v.txt", "docs", "dev-911").getSize()).isEqualTo(2);
		// v1 has been pruned, so only v4's checksum maps to an id.
		assertThat(backupService.getBackupImageForDedupifiedFiles(c, CLOUD, "alice",
				List.of(v4.getMd5Checksum(), v1.getMd5Checksum()))).extracting(e -> e.getKey(), e -> e.getValue())
				.containsExactly(tuple(v4.getMd5Checksum(), v4.getId().toString()));

		// An external file gets a revision with no local file and size 0.
		BackUpImage external = new BackUpImage();
		external.setDeviceUUID("dev-911");
		external.setDevicePath("cloud/box");
		external.setFileName("e.bin");
		external.setPresent(true);
		external.setStatus("ADDED");
		external.setLastServerModifiedTime(System.currentTimeMillis());
		// The call returns the new id, the same one now set on the passed image.
		assertThat(backupService.createRevisionForExternalBackupFile(c, CLOUD, null, external, 0))
				.isEqualTo(external.getId()).isNotNull();
		// With the flag set, the latest list holds only the external file.
		assertThat(fileNames(backupService.getLatestFileList(c, CLOUD, d, true).getFileElementList()))
				.containsExactly("e.bin");
		// The device's files are the one remaining v.txt revision and e.bin.
		assertThat(backupService.getAllFilesForDeviceId(c, CLOUD, d.getId())).extracting(BackUpImage::getFileName)
				.containsExactlyInAnyOrder("v.txt", "e.bin");
		// A record says v.txt is already in external storage, keyed by v4's sequence id.
		ExternalStorageFileImage there = new ExternalStorageFileImage();
		there.setDeviceId(d.getId());
		there.setDevicePath("docs");
		there.setFileName("v.txt");
		there.setBackupId(v4.getSeqId());
		mongoTemplate.save(there, "externalStorageFileImage_" + c);
		// Files already recorded in external storage are left out, so only e.bin is still to
		// upload.
		assertThat(backupService.getAllFilesForExternalStorageUpload(c, CLOUD, d.getId()))
				.extracting(BackUpImage::getFileName).containsExactly("e.bin");
		assertThat(backupService.getAllBackUpDataForDevice(c, CLOUD, d)).hasSize(5);
		// A file with neither a revision nor an external record raises 507.
		assertThatThrownBy(() -> backupService.restoreFileForExternalStorage(c, CLOUD, "none.bin", "cloud/box", d, ""))
				.isInstanceOfSatisfying(ParacloudBackupException.class, e -> assertThat(e.getResponseCode()).isEqualTo(507));
		// an external file with no backup record: an empty result
		Path source = Files.writeString(Files.createTempFile("external", ".bin"), "external content");
		// An external record with a source URI but no backup revision.
		mongoTemplate.save(new Document("deviceId", d.getId()).append("devicePath", "cloud/box").append("fileName", "u.bin")
				.append("fileSource", source.toUri().toString()), "externalStorageFileImage_" + c);
		// For such a file the result has a null stream and size 0 instead of an exception.
		DownloadTO empty = backupService.restoreFileForExternalStorage(c, CLOUD, "u.bin", "cloud/box", d, "");
		assertThat(empty.getInputStream()).isNull();
		assertThat(empty.getSize()).isZero();

		// Removing the revision makes e.bin unreadable, while its parent "box" stays a folder.
		backupService.deleteRevision(c, CLOUD, external);
		assertThat(backupService.getBackUpImage(c, CLOUD, "e.bin", "cloud/box", "dev-911")).isNull();
		assertThat(backupService.getLabelIdsByFileNameAndDeviceUUID(d, "box", c).isFolder()).isTrue();
		// The deleted-file record is a property copy of v4 saved through the DAO, then found by
		// user and device UUID.
		DeletedBackupFile gone = new DeletedBackupFile();
		BeanUtils.copyProperties(v4, gone);
		backUpImageDao.saveDeletedBackupFileInDB(c, CLOUD, gone, d);
		assertThat(backupService.getDeletedBkpFileByUserAndDeviceUUID(c, "alice", "dev-911").getFileName())
				.isEqualTo("v.txt");
	}

	/**
	 * Batch history pages newest first with a comment per error code, and the report queries
	 * filter by device type, reason and day.
	 */
	@Test
	void batchReportsPageAndFilterTheBatches() {
		int c = 912;
		Device d = device(c, "dev-912", "Linux");
		// Start times order the three batches: failed latest, then completed, then stopped.
		BackupBatch failed = batch(d, "BACKUP", "FAILED", "909", 1_700_000_000_000L, 1_700_000_100_000L, "10", "4/10");
		// Lowercase job type, 0 files and an empty uploaded string.
		BackupBatch stopped = batch(d, "backup", "ABORTED", "1207", 1_600_000_000_000L, 1_600_000_100_000L, "0", "");
		BackupBatch completed = batch(d, "BACKUP", "COMPLETED", "0", 1_650_000_000_000L, 1_650_000_100_000L, "3", "3/3");
		// Only this batch has device type ONEDRIVE.
		completed.setDeviceType("ONEDRIVE");
		for (BackupBatch b : List.of(failed, stopped, completed)) {
			backupService.saveBackupBatch(c, CLOUD, b);
		}
		// Newest first, with comments by outcome: error 909, completed, and aborted with 1207.
		assertThat(backupService.getAllBackupBatchForDeviceWthPagination(c, CLOUD, "alice", "dev-912", 0))
				.extracting(BackupActivityHistoryElement::getBatchId, BackupActivityHistoryElement::getComments)
				.containsExactly(
						tuple(failed.getId().toString(),
								"Network disconnected or endpoint was shutdown during the backup"),
						tuple(completed.getId().toString(), "Successfully Completed"),
						tuple(stopped.getId().toString(), "Admin stopped Backup manually"));
		// Filtering by device type ONEDRIVE leaves the completed batch, "3/3" giving "100 %".
		assertThat(backupService.getAllCPBackupBatchForDeviceWthPagination(c, "ONEDRIVE", 0))
				.extracting(BackupActivityHistoryElement::getUploadedPercentage).containsExactly("100 %");

		Cloud cloud = new Cloud();
		cloud.setCloudId(c);
		// An empty query returns the failed and the stopped batch but not the completed one.
		ReportQueryElement query = new ReportQueryElement();
		assertThat(backupService.getAllBackupBatchWthPagination(cloud, CLOUD, 0, query, true))
				.extracting(BackupActivityHistoryElement::getBatchId)
				.containsExactly(failed.getId().toString(), stopped.getId().toString());
		// Reason "909" narrows the count to the failed batch.
		query.setReason("909");
		assertThat(backupService.getCountAllBackupBatchWthPagination(cloud, CLOUD, 0, query)).isEqualTo(1);
		query.setReason(null);
		// Start and end are both the stopped batch's day as MM/dd/yyyy in the default time zone,
		// and only that batch is returned.
		SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
		query.setStartDate(day.format(new Date(1_600_000_000_000L)));
		query.setEndDate(day.format(new Date(1_600_000_000_000L)));
		assertThat(backupService.getAllBackupBatchWthoutPagination(cloud, CLOUD, 0, query))
				.extracting(BackupBatch::getId).containsExactly(stopped.getId());
	}

	/**
	 * Dedup lookups return the user's backed-up revision, not a sync record with the same
	 * checksum.
	 */
	@Test
	void dedupMatchesTheUsersBackedUpFilesNotTheFilesTheUserSynced() throws IOException {
		int c = 915;
		Device d = device(c, "dev-915", "Linux");
		BackUpImage backedUp = upload(c, d, "docs", "a.txt", "alpha");
		// The same content synced later by the same user: a sync record in the same collection,
		// whose content is not in the backup chunk lists.
		BackUpImage synced = new BackUpImage();
		// The sync record copies the checksum, path and name of the backed-up file.
		synced.setUserName("alice");
		synced.setDevicePath("docs");
		synced.setFileName("a.txt");
		synced.setMd5Checksum(backedUp.getMd5Checksum());
		synced.setPresent(true);
		synced.setStatus(CPHelperConstant.REVISION_STATUS.ADDED.toString());
		// The sync record is 1000 ms newer, so a lookup taking the newest entry with this checksum
		// would pick it.
		synced.setLastServerModifiedTime(backedUp.getLastServerModifiedTime() + 1000);
		// Saved through the sync DAO with both extra arguments null.
		syncBackUpImageDAO.saveToBackUpImageDB(c, synced, null, null);

		// Both lookups must still return the backed-up revision's id.
		assertThat(backupService.getBackupIDForDedupifiedFile(c, CLOUD, "alice", backedUp.getMd5Checksum()))
				.isEqualTo(backedUp.getId());
		assertThat(backupService.getBackupImageForDedupifiedFiles(c, CLOUD, "alice",
				List.of(backedUp.getMd5Checksum()))).extracting(e -> e.getValue())
				.containsExactly(backedUp.getId().toString());
	}
}
