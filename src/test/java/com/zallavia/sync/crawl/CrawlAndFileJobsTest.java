/*
 * Integration tests that call the crawl-delta, async-delta, upload, download, thumbnail and
 * sync-record services directly and check what they store and return. Each test builds its own
 * cloud with a distinct id so stored state from one test cannot leak into another. Users and
 * devices go through the DAOs, and files go in through the upload helper, whose content and
 * checksum come from the folder and file name. Crawl tests place uploads between two tick()
 * timestamps so it is certain which changes fall inside the crawl window. The async test registers
 * a poll id first, starts the job, then polls the status until it leaves "InProgress" before
 * reading the result.
 */
package com.zallavia.sync.crawl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.zallavia.IntegrationTestBase;
import com.zallavia.bluvault.backup.exception.ResourceFunnelException;
import com.zallavia.bluvault.sync.element.SyncFileElement;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.element.CrawlDeviceElement;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.response.CrawlResponseElement;
import com.zallavia.pcbd.dao.ConsolidatedImageDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import com.zallavia.rf.delegate.CrawlDelegateService;
import com.zallavia.rf.delegate.CrawlDelegateServiceAsync;
import com.zallavia.rf.delegate.UploadService;
import com.zallavia.rf.service.DownloadService;
import com.zallavia.rf.to.UploadStatusAndIndexTO;

/**
 * The crawl (C1-C6) and REST file (F1-F6) jobs of 001, through the services CrawlController and
 * FileDirectoryController call behind their licence check.
 */
class CrawlAndFileJobsTest extends IntegrationTestBase {

	/**
	 * Quota of one GiB (2^30 bytes) passed as the allowed bytes on most uploads, far above any
	 * test file, so quota checks never trip; the 507 case passes 0 instead.
	 */
	private static final long ALLOWED_BYTES = 1L << 30;

	@Autowired
	private CrawlDelegateService crawlDelegateService;
	@Autowired
	private CrawlDelegateServiceAsync crawlDelegateServiceAsync;
	@Autowired
	private UploadService uploadService;
	@Autowired
	private DownloadService downloadService;
	@Autowired
	private ResourceSyncService resourceSyncService;
	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;
	@Autowired
	private ConsolidatedImageDao consolidatedImageDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private DeviceDao deviceDao;

	/**
	 * Builds the cloud in memory only; the name "crawl" + id is what puts test 710's stored bytes
	 * under "mount/crawl710".
	 */
	private static Cloud cloud(int cloudId) {
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName("crawl" + cloudId);
		return cloud;
	}

	/**
	 * Saves an active, sync-enabled user through the DAO under the cloud's id and name; the
	 * services look users up by that name.
	 */
	private User user(Cloud cloud, String name) {
		User user = new User();
		user.setUserName(name);
		user.setActive(true);
		user.setSyncEnabled(true);
		userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), user);
		return user;
	}

	/**
	 * The uuid doubles as the device name, and osType is what the delta tests vary: "Windows"
	 * devices get backslash paths in a normal crawl.
	 */
	private Device device(Cloud cloud, String uuid, String userName, String osType) {
		Device device = new Device();
		device.setDeviceUUID(uuid);
		device.setDeviceName(uuid);
		device.setUserName(userName);
		device.setOsType(osType);
		deviceDao.updateDevice(cloud.getCloudId(), device);
		return device;
	}

	/**
	 * Computes md5 and size from the actual bytes so the service's checksum check passes.
	 * crawlTimestamp is the device's view of when it last crawled; the conflict test shows an
	 * older value against newer server content yields a conflict name. Mini cloud id "0" is the
	 * same value the personal crawls pass when no mini cloud is named.
	 */
	private UploadStatusAndIndexTO upload(Cloud cloud, Device device, String folder, String name, byte[] bytes,
			long crawlTimestamp) {
		FileElement file = new FileElement();
		file.setFileName(name);
		file.setFileCompletePath(folder);
		file.setMd5checksum(DigestUtils.md5Hex(bytes));
		file.setSize(String.valueOf(bytes.length));
		file.setLastModifiedTimestamp(System.currentTimeMillis());
		file.setCrawlTimestamp(crawlTimestamp);
		return uploadService.uploadFile(cloud.getCloudId(), cloud.getCloudName(), cloud, new ByteArrayInputStream(bytes),
				file, ALLOWED_BYTES, "0", device);
	}

	/**
	 * Content is folder + "/" + name, so each file has distinct bytes and a predictable md5: for
	 * "ZallaVia/docs" and "new.txt" it hashes "ZallaVia/docs/new.txt", which the delta test checks
	 * against.
	 */
	private UploadStatusAndIndexTO upload(Cloud cloud, Device device, String folder, String name) {
		return upload(cloud, device, folder, name, (folder + "/" + name).getBytes(StandardCharsets.UTF_8),
				System.currentTimeMillis());
	}

	/**
	 * The service takes both crawl timestamps as strings, so they are converted with
	 * String.valueOf here.
	 */
	private static CrawlDeviceElement crawl(String miniCloudName, String miniCloudId, long last, long current) {
		CrawlDeviceElement crawl = new CrawlDeviceElement();
		crawl.setMiniCloudName(miniCloudName);
		crawl.setMiniCloudId(miniCloudId);
		crawl.setLastsuccessfulCrawlTimeStamp(String.valueOf(last));
		crawl.setCurrentCrawlTimestamp(String.valueOf(current));
		return crawl;
	}

	/**
	 * Flattens a file list to "path|name" strings so assertions can compare whole lists, separator
	 * style included.
	 */
	private static List<String> names(com.zallavia.paracloud.element.FileListElement list) {
		return list.getFileElementList().stream().map(f -> f.getFileCompletePath() + "|" + f.getFileName()).toList();
	}

	/**
	 * Sleeps 3 ms before and after reading the clock, so with millisecond timestamps every upload
	 * made before the call is strictly earlier than the returned value and every upload after is
	 * strictly later.
	 */
	private static long tick() throws InterruptedException {
		Thread.sleep(3);
		long now = System.currentTimeMillis();
		Thread.sleep(3);
		return now;
	}

	/**
	 * createMiniCloud does not hand back the stored element with its id, so the list is reread and
	 * filtered by name; orElseThrow fails the test if the mini cloud was not created.
	 */
	private MiniCloudElement miniCloud(Cloud cloud, String name, String owner) {
		MiniCloudElement element = new MiniCloudElement();
		element.setMiniCloudName(name);
		element.setOwner(owner);
		miniCloudAccessControlService.createMiniCloud(cloud.getCloudId(), owner, cloud.getCloudName(), element);
		return miniCloudAccessControlService.getAllMiniClouds(cloud.getCloudId(), cloud.getCloudName()).getMiniClouds()
				.stream().filter(mc -> mc.getMiniCloudName().equals(name)).findFirst().orElseThrow();
	}

	@Test
	void crawlStartSplitsMiniCloudsIntoAllowedAndRestricted() {
		Cloud cloud = cloud(700);
		User alice = user(cloud, "alice");
		miniCloud(cloud, "Team", "alice");
		user(cloud, "boss");
		miniCloud(cloud, "Secret", "boss");

		// All active mini clouds minus those alice may see leaves the restricted ones; here Team
		// is hers and Secret belongs to boss.
		List<MiniCloudElement> all = miniCloudAccessControlService.getAllActiveMiniCloudsForSync(700).getMiniClouds();
		ObjectId aliceId = userDao.getUserByName(700, "alice").getUserId();
		List<MiniCloudElement> allowed = miniCloudAccessControlService
				.getAllMiniCloudsForUser(700, cloud.getCloudName(), aliceId).getMiniClouds();
		// removeAll compares with equals, so the split depends on elements from the two queries
		// comparing equal.
		all.removeAll(allowed);
		assertThat(allowed).extracting(MiniCloudElement::getMiniCloudName).containsExactly("Team");
		assertThat(all).extracting(MiniCloudElement::getMiniCloudName).containsExactly("Secret");
		// The same lookup by user name instead of ObjectId, with an empty cloud name, still
		// returns only Team.
		assertThat(miniCloudAccessControlService.getAllMiniCloudsForUser(700, "", alice.getUserName()).getMiniClouds())
				.extracting(MiniCloudElement::getMiniCloudName).containsExactly("Team");
	}

	@Test
	void crawlDeltaListsOtherDevicesChangesSinceTheLastCrawl() throws Exception {
		Cloud cloud = cloud(701);
		User alice = user(cloud, "alice");
		Device laptop = device(cloud, "laptop-701", "alice", "Windows 11");
		Device phone = device(cloud, "phone-701", "alice", "Android");
		MiniCloudElement team = miniCloud(cloud, "Team", "alice");
		// Stored before lastCrawl, so old.txt must not appear in the delta even though it shares
		// the folder with the listed files.
		upload(cloud, phone, "ZallaVia/docs", "old.txt");
		long lastCrawl = tick();
		upload(cloud, phone, "ZallaVia/docs", "new.txt");
		upload(cloud, phone, "ZallaVia/docs", "gone.txt");
		// Uploaded and deleted inside the window, gone.txt must show up only in the deleted list,
		// not as a download.
		resourceSyncService.deleteResourceFile(701, cloud.getCloudName(), "gone.txt", "ZallaVia/docs", "alice", false,
				false, alice, null, false);
		upload(cloud, phone, "ZallaVia/docs", "before.txt");
		resourceSyncService.renameResourceFile(701, cloud.getCloudName(), cloud, "ZallaVia/docs", "before.txt",
				"after.txt", "alice", "phone", false, false);
		// Uploaded by the crawling laptop itself, so it is left out; plan.txt under Team is left
		// out of the personal crawl, and later.txt lies after currentCrawl.
		upload(cloud, laptop, "ZallaVia/docs", "mine.txt");
		upload(cloud, phone, "ZallaVia/Team", "plan.txt");
		long currentCrawl = tick();
		upload(cloud, phone, "ZallaVia/docs", "later.txt");
		List<MiniCloudElement> all = miniCloudAccessControlService.getAllMiniClouds(701, cloud.getCloudName())
				.getMiniClouds();

		// Personal crawl for the laptop (mini cloud id "0"); since it runs "Windows 11", paths
		// come back with backslashes.
		CrawlResponseElement own = crawlDelegateService.findDeltaDifference(701, cloud.getCloudName(), cloud,
				crawl(null, "0", lastCrawl, currentCrawl), null, "0", laptop, all, false).getCrawlResponseElement();
		assertThat(names(own.getDownloadFileList())).containsExactly("ZallaVia\\docs|new.txt");
		assertThat(names(own.getDeletedFileList())).containsExactly("ZallaVia\\docs|gone.txt");
		assertThat(names(own.getRenameList())).containsExactly("ZallaVia\\docs|after.txt");
		// A rename entry carries the new name as file name and the old name in its metadata.
		assertThat(own.getRenameList().getFileElementList().get(0).getMetaData()).isEqualTo("before.txt");
		// The Team mini cloud folder is reported as something the device must not add to its
		// personal space.
		assertThat(names(own.getFilesNotToAddList())).containsExactly("ZallaVia|Team");
		FileElement newFile = own.getDownloadFileList().getFileElementList().get(0);
		assertThat(newFile.getMd5checksum()).isEqualTo(DigestUtils.md5Hex("ZallaVia/docs/new.txt"));

		// Same window, crawling the Team mini cloud: only plan.txt is listed and nothing is marked
		// not-to-add.
		CrawlResponseElement mc = crawlDelegateService.findDeltaDifference(701, cloud.getCloudName(), cloud,
				crawl("Team", team.getId(), lastCrawl, currentCrawl), "Team", team.getId(), laptop, all, false)
				.getCrawlResponseElement();
		assertThat(names(mc.getDownloadFileList())).containsExactly("ZallaVia\\Team|plan.txt");
		assertThat(mc.getFilesNotToAddList().getFileElementList()).isEmpty();
	}

	@Test
	void crawlDeltaRefusesBadRequests() {
		Cloud cloud = cloud(702);
		Device phone = device(cloud, "phone-702", "alice", "Android");
		long now = System.currentTimeMillis();
		// A current timestamp one millisecond before the last one is refused with 400.
		assertThatThrownBy(() -> crawlDelegateService.findDeltaDifference(702, cloud.getCloudName(), cloud,
				crawl(null, "0", now, now - 1), null, "0", phone, List.of(), false))
				.isInstanceOfSatisfying(ResourceFunnelException.class, e -> assertThat(e.getResponseCode()).isEqualTo(400));
		// An unknown mini cloud name and id is refused with 404.
		assertThatThrownBy(() -> crawlDelegateService.findDeltaDifference(702, cloud.getCloudName(), cloud,
				crawl("Nope", "1", 0, now), "Nope", "1", phone, List.of(), false))
				.isInstanceOfSatisfying(ResourceFunnelException.class, e -> assertThat(e.getResponseCode()).isEqualTo(404));
		// A null device is refused with 400.
		assertThatThrownBy(() -> crawlDelegateService.findDeltaDifference(702, cloud.getCloudName(), cloud,
				crawl(null, "0", 0, now), null, "0", null, List.of(), false))
				.isInstanceOfSatisfying(ResourceFunnelException.class, e -> assertThat(e.getResponseCode()).isEqualTo(400));
	}

	/**
	 * Polls up to 200 times, 25 ms apart (about five seconds), and returns the last status seen;
	 * if the job is still "InProgress" then, the caller's assertion fails with that value.
	 */
	private String awaitStatus(int cloudId, String cloudName, String pollId) throws InterruptedException {
		String status = crawlDelegateServiceAsync.getDeltaStatus(cloudId, cloudName, pollId);
		for (int i = 0; i < 200 && "InProgress".equals(status); i++) {
			Thread.sleep(25);
			status = crawlDelegateServiceAsync.getDeltaStatus(cloudId, cloudName, pollId);
		}
		return status;
	}

	@Test
	void asyncDeltaKeepsStatusAndMergedResultUnderThePollId() throws Exception {
		Cloud cloud = cloud(703);
		user(cloud, "alice");
		Device laptop = device(cloud, "laptop-703", "alice", "Windows");
		Device phone = device(cloud, "phone-703", "alice", "Android");
		MiniCloudElement team = miniCloud(cloud, "Team", "alice");
		long lastCrawl = tick();
		upload(cloud, phone, "ZallaVia/docs", "a.txt");
		upload(cloud, phone, "ZallaVia/Team", "b.txt");
		long currentCrawl = tick();
		List<MiniCloudElement> all = List.of(team);

		String pollId = "poll-703";
		// The poll id must be registered before the job starts; status is saved and polled under
		// "CRAWL703" while the result is read under the cloud's own name.
		crawlDelegateServiceAsync.saveCrawlStatus(703, "CRAWL703", pollId, System.currentTimeMillis());
		// Two crawls in one job, personal and Team, whose outputs are merged into a single result
		// under the poll id.
		crawlDelegateServiceAsync.findDeltaDifferenceAsync(703, cloud.getCloudName(), cloud,
				List.of(crawl(null, "0", lastCrawl, currentCrawl), crawl("Team", team.getId(), lastCrawl, currentCrawl)),
				laptop, all, false, pollId);
		assertThat(awaitStatus(703, "CRAWL703", pollId)).isEqualTo("Completed");
		CrawlResponseElement merged = crawlDelegateServiceAsync.getDeltaResult(703, cloud.getCloudName(), pollId)
				.getCrawlResponseElement();
		// Unlike the 701 test, where old.txt was stored in docs before the window, docs gets its
		// first file here inside the window, and the merged list carries a folder entry for it
		// next to a.txt and the Team file b.txt.
		assertThat(names(merged.getDownloadFileList())).containsExactlyInAnyOrder("ZallaVia|docs",
				"ZallaVia\\docs|a.txt", "ZallaVia\\Team|b.txt");

		crawlDelegateServiceAsync.saveCrawlStatus(703, cloud.getCloudName(), "poll-703-bad", System.currentTimeMillis());
		// A job whose only crawl names an unknown mini cloud ends as "Failed" and leaves no
		// result.
		crawlDelegateServiceAsync.findDeltaDifferenceAsync(703, cloud.getCloudName(), cloud,
				List.of(crawl("Nope", "1", 0, currentCrawl)), laptop, all, false, "poll-703-bad");
		assertThat(awaitStatus(703, cloud.getCloudName(), "poll-703-bad")).isEqualTo("Failed");
		assertThat(crawlDelegateServiceAsync.getDeltaResult(703, cloud.getCloudName(), "poll-703-bad")).isNull();
		// The same poll id under another cloud id is unknown.
		assertThat(crawlDelegateServiceAsync.getDeltaStatus(704, cloud.getCloudName(), pollId)).isEqualTo("NotFound");
	}

	@Test
	void mobileDeltaGivesSlashPathsEvenForAWindowsDevice() throws Exception {
		Cloud cloud = cloud(705);
		user(cloud, "alice");
		Device laptop = device(cloud, "laptop-705", "alice", "Windows");
		Device phone = device(cloud, "phone-705", "alice", "Android");
		long lastCrawl = tick();
		upload(cloud, phone, "ZallaVia/docs/deep", "a.txt");
		long currentCrawl = tick();
		// Mobile flag set: paths use forward slashes although the device is "Windows", and both
		// new folders, docs and deep, are listed as well as the file.
		CrawlResponseElement delta = crawlDelegateService.findDeltaDifference(705, cloud.getCloudName(), cloud,
				crawl(null, null, lastCrawl, currentCrawl), "ZallaVia", "0", laptop, List.of(), true)
				.getCrawlResponseElement();
		assertThat(names(delta.getDownloadFileList())).containsExactlyInAnyOrder("ZallaVia|docs", "ZallaVia/docs|deep",
				"ZallaVia/docs/deep|a.txt");
	}

	@Test
	void uploadStoresTheBytesAndDownloadGivesThemBackWithTheirMd5() throws Exception {
		Cloud cloud = cloud(710);
		user(cloud, "alice");
		Device laptop = device(cloud, "laptop-710", "alice", "Windows");
		byte[] bytes = "quarterly numbers".getBytes(StandardCharsets.UTF_8);
		// The upload path uses backslashes, yet the search index reports "ZallaVia/docs" with
		// forward slashes.
		UploadStatusAndIndexTO stored = upload(cloud, laptop, "ZallaVia\\docs", "q.txt", bytes, 0);
		assertThat(stored.getConflictFileName()).isNull();
		assertThat(stored.getSearchIndex().getAbstractFolderUrl()).isEqualTo("ZallaVia/docs");
		String md5 = DigestUtils.md5Hex(bytes);
		// Bytes are stored by md5, split into two levels by its first four hex digits: an md5
		// starting "ab12" lands in ab/12/<md5> under the cloud's ZallaVia files folder.
		Path file = DATA_DIR.resolve("mount/crawl710/files/ZallaVia/" + md5.substring(0, 2) + "/" + md5.substring(2, 4)
				+ "/" + md5);
		assertThat(file).hasBinaryContent(bytes);

		// The download list holds the stream, then MIME type, length as a string and md5 at
		// indexes 1 to 3.
		List<Object> download = downloadService.downloadFile(710, cloud.getCloudName(), "ZallaVia\\docs\\q.txt", laptop);
		// The caller owns the returned stream and closes it here.
		try (InputStream in = (InputStream) download.get(0)) {
			assertThat(in.readAllBytes()).isEqualTo(bytes);
		}
		assertThat(download.subList(1, 4)).containsExactly("text/plain", String.valueOf(bytes.length), md5);

		// in a mini cloud every member sees what another one uploaded
		user(cloud, "bob");
		Device bobsPhone = device(cloud, "phone-710", "bob", "Android");
		MiniCloudElement team = miniCloud(cloud, "Team", "alice");
		// Bob's element sets neither md5 nor size, and he uploads into alice's Team by its id;
		// alice's laptop must still read the file.
		FileElement shared = new FileElement();
		shared.setFileName("s.txt");
		shared.setFileCompletePath("ZallaVia/Team/sub");
		uploadService.uploadFile(710, cloud.getCloudName(), cloud, new ByteArrayInputStream(bytes), shared,
				ALLOWED_BYTES, team.getId(), bobsPhone);
		assertThat(read(cloud, laptop, "ZallaVia\\Team\\sub\\s.txt")).isEqualTo(bytes);
	}

	@Test
	void secondUploadOverAFileChangedSinceTheCrawlIsStoredUnderAConflictName() throws Exception {
		Cloud cloud = cloud(711);
		user(cloud, "alice");
		Device laptop = device(cloud, "laptop-711", "alice", "Windows");
		Device phone = device(cloud, "phone-711", "alice", "Android");
		// Taken before the laptop's upload, so the phone's later upload claims a crawl that never
		// saw the laptop version.
		long phoneCrawl = tick();
		byte[] first = "laptop version".getBytes(StandardCharsets.UTF_8);
		byte[] second = "phone version".getBytes(StandardCharsets.UTF_8);
		upload(cloud, laptop, "ZallaVia\\docs", "plan.txt", first, 0);

		// Different content over a file changed since that crawl is kept under "plan (conflict
		// ...).txt" and the original stays untouched.
		UploadStatusAndIndexTO conflict = upload(cloud, phone, "ZallaVia/docs", "plan.txt", second, phoneCrawl);
		assertThat(conflict.getConflictFileName()).matches("plan \\(conflict .+\\)\\.txt");
		assertThat(read(cloud, phone, "ZallaVia/docs/plan.txt")).isEqualTo(first);
		assertThat(read(cloud, phone, "ZallaVia/docs/" + conflict.getConflictFileName())).isEqualTo(second);

		// unchanged content stores nothing; the device that knew the latest version overwrites it
		assertThat(upload(cloud, laptop, "ZallaVia\\docs", "plan.txt", first, 0).getSearchIndex()).isNull();
		// With a crawl timestamp after the laptop's upload, the phone's content replaces the file
		// instead of conflicting.
		UploadStatusAndIndexTO overwrite = upload(cloud, phone, "ZallaVia/docs", "plan.txt", second,
				System.currentTimeMillis());
		assertThat(overwrite.getConflictFileName()).isNull();
		assertThat(read(cloud, phone, "ZallaVia/docs/plan.txt")).isEqualTo(second);

		// a file over a folder's name is stored under a conflict name too
		FileElement folder = new FileElement();
		folder.setFileName("sub");
		folder.setFileCompletePath("ZallaVia/docs");
		folder.setFolder(true);
		// A folder is uploaded with the folder flag and no stream; a file later sent under the
		// same name "sub" gets a conflict name.
		uploadService.uploadFile(711, cloud.getCloudName(), cloud, null, folder, ALLOWED_BYTES, "0", phone);
		assertThat(upload(cloud, laptop, "ZallaVia\\docs", "sub", first, 0).getConflictFileName())
				.startsWith("sub (conflict ");
	}

	/**
	 * Downloads a path and returns its whole content, closing the stream; service errors propagate
	 * to the caller.
	 */
	private byte[] read(Cloud cloud, Device device, String path) throws Exception {
		try (InputStream in = (InputStream) downloadService.downloadFile(cloud.getCloudId(), cloud.getCloudName(), path,
				device).get(0)) {
			return in.readAllBytes();
		}
	}

	@Test
	void uploadAndDownloadRefuseBadInput() {
		Cloud cloud = cloud(712);
		user(cloud, "alice");
		Device phone = device(cloud, "phone-712", "alice", "Android");
		byte[] bytes = "x".getBytes(StandardCharsets.UTF_8);
		FileElement wrongMd5 = new FileElement();
		wrongMd5.setFileName("a.txt");
		wrongMd5.setFileCompletePath("ZallaVia");
		wrongMd5.setMd5checksum(DigestUtils.md5Hex("y"));
		// Declared md5 of "y" against content "x" fails the checksum check with 500.
		assertThatThrownBy(() -> uploadService.uploadFile(712, cloud.getCloudName(), cloud,
				new ByteArrayInputStream(bytes), wrongMd5, ALLOWED_BYTES, "0", phone))
				.isInstanceOfSatisfying(ResourceFunnelException.class, e -> assertThat(e.getResponseCode()).isEqualTo(500));
		// A colon in the file name is refused with 406.
		assertThatThrownBy(() -> upload(cloud, phone, "ZallaVia", "a:b.txt", bytes, 0))
				.isInstanceOfSatisfying(ResourceFunnelException.class, e -> assertThat(e.getResponseCode()).isEqualTo(406));
		wrongMd5.setMd5checksum(null);
		wrongMd5.setSize("1");
		// With the md5 cleared and size "1", an allowance of 0 bytes is refused with 507
		// (insufficient storage).
		assertThatThrownBy(() -> uploadService.uploadFile(712, cloud.getCloudName(), cloud,
				new ByteArrayInputStream(bytes), wrongMd5, 0, "0", phone))
				.isInstanceOfSatisfying(ResourceFunnelException.class, e -> assertThat(e.getResponseCode()).isEqualTo(507));
		// Mini cloud id "5" that does not exist is refused with 400.
		assertThatThrownBy(() -> uploadService.uploadFile(712, cloud.getCloudName(), cloud,
				new ByteArrayInputStream(bytes), wrongMd5, ALLOWED_BYTES, "5", phone))
				.isInstanceOfSatisfying(ResourceFunnelException.class, e -> assertThat(e.getResponseCode()).isEqualTo(400));
		// A missing file under ZallaVia gives 404, while a path without any folder gives 400.
		assertThatThrownBy(() -> read(cloud, phone, "ZallaVia/missing.txt"))
				.isInstanceOfSatisfying(ResourceFunnelException.class, e -> assertThat(e.getResponseCode()).isEqualTo(404));
		assertThatThrownBy(() -> read(cloud, phone, "missing.txt"))
				.isInstanceOfSatisfying(ResourceFunnelException.class, e -> assertThat(e.getResponseCode()).isEqualTo(400));
	}

	@Test
	void thumbnailOfAnUploadedImageIsDownloaded() throws Exception {
		Cloud cloud = cloud(713);
		user(cloud, "alice");
		Device phone = device(cloud, "phone-713", "alice", "Android");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 400 by 100 image is written as real PNG bytes so the service can decode it.
		ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		upload(cloud, phone, "ZallaVia/pics", "wide.png", png.toByteArray(), 0);

		List<Object> thumbnail = downloadService.downloadDODFile(713, cloud.getCloudName(), "ZallaVia/pics/wide.png",
				phone);
		try (InputStream in = (InputStream) thumbnail.get(0)) {
			BufferedImage image = ImageIO.read(in);
			// The thumbnail comes back 200 by 50, keeping the 4:1 ratio of the upload.
			assertThat(image.getWidth()).isEqualTo(200);
			assertThat(image.getHeight()).isEqualTo(50);
		}
		assertThat(thumbnail.get(1)).isEqualTo("image/png");
		upload(cloud, phone, "ZallaVia/pics", "notes.txt");
		// A text file has no thumbnail, which gives 404.
		assertThatThrownBy(() -> downloadService.downloadDODFile(713, cloud.getCloudName(), "ZallaVia/pics/notes.txt",
				phone)).isInstanceOfSatisfying(ResourceFunnelException.class,
						e -> assertThat(e.getResponseCode()).isEqualTo(404));
	}

	@Test
	void syncEntryIsRecordedWithItsRevision() throws Exception {
		Cloud cloud = cloud(714);
		user(cloud, "alice");
		SyncFileElement entry = new SyncFileElement();
		entry.setFileName("kept.bin");
		// Stored with a trailing slash, but the record is found below under "ZallaVia/vault"
		// without it.
		entry.setFileCompletePath("ZallaVia/vault/");
		entry.setMd5checksum("abc");
		entry.setSize("2048");
		entry.setUserName("alice");
		String revisionId = uploadService.insertSyncEntryForFile(714, cloud.getCloudName(), cloud, entry, ALLOWED_BYTES,
				0, "dev-714");
		ConsolidatedImage image = consolidatedImageDao.getConsolidatedImageDBRecordByDevicePath(714, "alice",
				cloud.getCloudName(), "ZallaVia/vault", "kept.bin");
		// The revision id ends in "-" plus the stored record's id, tying the two together.
		assertThat(revisionId).endsWith("-" + image.getId());
		assertThat(image.getRegID()).isEqualTo("dev-714");
		// Size "2048" reads back as 2.0, that is 2048 divided by 1024.
		assertThat(image.getSize()).isEqualTo(2.0);
		// An asterisk in the name makes the same call fail.
		entry.setFileName("bad*name");
		assertThatThrownBy(() -> uploadService.insertSyncEntryForFile(714, cloud.getCloudName(), cloud, entry,
				ALLOWED_BYTES, 0, "dev-714")).isInstanceOf(ResourceFunnelException.class);
	}

	@Test
	void syncFileInfoIsSavedAndReadBackWithItsChunks() {
		Cloud cloud = cloud(715);
		BackupFile file = new BackupFile();
		ObjectId id = new ObjectId();
		file.setId(id);
		file.setFileName("big.iso");
		ChunkFile chunk = new ChunkFile();
		chunk.setFileName("big.iso.part1");
		chunk.setMd5("c1");
		file.getChunkFiles().add(chunk);
		// Saved without an uploaded timestamp; the read back shows one set and the chunk list
		// kept.
		uploadService.saveSyncFileInfo(715, cloud.getCloudName(), "alice", file);

		BackupFile read = uploadService.getSyncFile(715, cloud.getCloudName(), "alice", id.toString());
		assertThat(read.getFileName()).isEqualTo("big.iso");
		assertThat(read.getUploadedTimestamp()).isPositive();
		assertThat(read.getChunkFiles()).extracting(ChunkFile::getMd5).containsExactly("c1");
		// An id that was never saved gives null, while an empty id is refused with an exception.
		assertThat(uploadService.getSyncFile(715, cloud.getCloudName(), "alice", new ObjectId().toString())).isNull();
		assertThatThrownBy(() -> uploadService.getSyncFile(715, cloud.getCloudName(), "alice", ""))
				.isInstanceOf(BaseException.class);
	}
}
