/*
 * Drives the file jobs of the resource controller and its trash batches through
 * ResourceSyncService, DeleteDelegate and the other services directly, plus two endpoints that are
 * reached over HTTP. Each test seeds its own cloud id, from 601 to 627, in Mongo, together with
 * users, optional sync policies and tokens. The helpers choose an identity the way the controller
 * does. mcOf looks up the second path segment as a mini cloud, and folder and trash then pass
 * either the user, or an empty user name with the mini cloud. Assertions mostly read back the
 * present record at a path through existing, which applies no owner filter.
 */
package com.zallavia.sync.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import com.zallavia.IntegrationTestBase;
import com.zallavia.bluvault.backup.exception.ResourceFunnelException;
import com.zallavia.bluvault.backup.mem.MemoryStore;
import com.zallavia.bluvault.sync.service.DeleteDelegate;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.FileRevisionElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudFileElement;
import com.zallavia.paracloud.to.StatusDetailTO;
import com.zallavia.paracloud.util.CacheHelper;
import com.zallavia.pcbd.dao.AuditHistoryDao;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.DeletedSearchIndex;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.zallavia.pcsd.domain.SyncPolicy;
import com.zallavia.psc.service.DirectoryStatisticsService;
import com.zallavia.rf.service.DeleteTimerService;
import com.zallavia.rf.service.DownloadService;
import com.zallavia.rf.service.SearchService;

/**
 * The file jobs of ResourceController and its trash batches. The licence refuses over
 * HTTP, so each job calls what the endpoint calls behind the check, the way the controller does:
 * a user's own path passes the user, a path inside a mini cloud passes "" and the mini cloud.
 */
class ResourceJobsTest extends IntegrationTestBase {

	/**
	 * Root folder that every path here starts from. mcOf reads the segment right below it as a
	 * possible mini cloud name.
	 */
	private static final String ROOT = "ZallaVia";
	private static final String DOCS = ROOT + "/docs";
	private static final String TEAM = ROOT + "/Team";

	@Autowired
	private ResourceSyncService resourceService;
	@Autowired
	private DeleteDelegate deleteDelegate;
	@Autowired
	private DeleteTimerService deleteTimerService;
	@Autowired
	private SearchService searchService;
	@Autowired
	private DownloadService downloadService;
	@Autowired
	private DirectoryStatisticsService directoryService;
	@Autowired
	private UserManagementService managementService;
	@Autowired
	private MiniCloudAccessControlService miniCloudService;
	@Autowired
	private LicenseService licenseService;
	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;
	@Autowired
	private FileRevisionDao fileRevisionDao;
	@Autowired
	private BackUpImageDao backUpImageDao;
	@Autowired
	private UserSyncOverViewDao userSyncOverViewDao;
	@Autowired
	private AuditHistoryDao auditHistoryDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private DeviceDao deviceDao;
	@Autowired
	private CloudConfigRegistry registry;
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private TestRestTemplate rest;

	// ---- seeding (the licence and sign-in servers' records have no writer in the program)

	private Cloud cloud(int cloudId, int versioning) {
		// Unlike a cloud that is only built in memory, this one is saved to the cloud collection.
		// Versioning is stored as given, 1, 2 or 3 in these tests, and the name is rc plus the id,
		// so 601 gives rc601.
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName("rc" + cloudId);
		cloud.setVersioningEnabled(versioning);
		mongoTemplate.save(cloud, "cloud");
		return cloud;
	}

	private User user(Cloud cloud, String name, int maxVersions) {
		User user = new User();
		user.setUserName(name);
		user.setActive(true);
		user.setSyncEnabled(true);
		// maxVersions 0 means the user gets no policy name. Any other value saves a policy named
		// p- plus the user name in the cloud's syncPolicy collection before the user is saved, so
		// the user's policy name can be resolved.
		if (maxVersions != 0) {
			SyncPolicy policy = new SyncPolicy();
			policy.setPolicyName("p-" + name);
			policy.setMaxVersions(maxVersions);
			mongoTemplate.save(policy, "syncPolicy_" + cloud.getCloudId());
			user.setSyncPolicyName(policy.getPolicyName());
		}
		userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), user);
		return user;
	}

	private void token(Cloud cloud, User user, String token) {
		AuthorizationTokens tokens = new AuthorizationTokens();
		tokens.setToken(token);
		tokens.setUser(user);
		// Tokens go into the per-cloud collection, where the token header of the HTTP tests is
		// checked.
		mongoTemplate.save(tokens, "authorizationTokens_" + cloud.getCloudId());
	}

	/** A mini cloud as MinicloudController makes it (record, owner's access, root folder), shared with others. */
	private MiniCloud miniCloud(Cloud cloud, String name, String owner, String... others) throws Exception {
		MiniCloudElement element = new MiniCloudElement();
		element.setMiniCloudName(name);
		// No owner is set on the element, so the creating user becomes the owner.
		MiniCloud miniCloud = miniCloudService.createMiniCloud(cloud.getCloudId(), owner, cloud.getCloudName(), element);
		// Writes the mini cloud's root folder under ROOT, named after it, before any other members
		// are mapped.
		resourceService.uploadMCResourceFile(cloud, owner, element(ROOT, name, true), miniCloud);
		// The mapping replaces the member set, and the owner keeps access regardless, so a call
		// with no others leaves only the owner with access.
		miniCloudService.createAccessControlMapping(cloud.getCloudId(), List.of(others), name);
		return miniCloud;
	}

	/**
	 * Every element is marked as existing. The folder flag decides whether a folder or a file is
	 * created.
	 */
	private static FileElement element(String path, String name, boolean folder) {
		FileElement element = new FileElement();
		element.setFileCompletePath(path);
		element.setFileName(name);
		element.setFolder(folder);
		element.setExists(true);
		return element;
	}

	private MiniCloud mcOf(Cloud cloud, String path) {
		// Splits on slashes and takes the second segment, so ROOT/Team/x yields Team. ROOT alone
		// has only one segment and never names a mini cloud, and a plain folder such as docs makes
		// the look-up return null.
		String[] parts = path.split("/");
		return parts.length > 1 ? miniCloudService.getMiniCloudByName(cloud.getCloudId(), parts[1]) : null;
	}

	/** As fileUpload runs it: the content waits in the upload folder, no user or mini cloud passed. */
	private BackUpImage upload(Cloud cloud, String user, String path, String name, String content) throws Exception {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		File temp = uploadFile(cloud, name);
		temp.getParentFile().mkdirs();
		// The content must be in the upload folder under the file's name before uploadResourceFile
		// runs, and the checksum is the MD5 of those same bytes.
		Files.write(temp.toPath(), bytes);
		FileElement element = element(path, name, false);
		element.setMd5checksum(DigestUtils.md5Hex(bytes));
		// Neither an owner nor a mini cloud object is passed. Only the last flag, true when mcOf
		// finds a mini cloud on the path, marks a mini cloud upload.
		resourceService.uploadResourceFile(cloud.getCloudId(), cloud.getCloudName(), cloud, element, user, false,
				null, null, mcOf(cloud, path) != null);
		return existing(cloud, path, name);
	}

	/** Create folder: the user outside a mini cloud, the mini cloud inside one. */
	private void folder(Cloud cloud, String user, String path, String name) throws Exception {
		// Inside a mini cloud the owner is null and the mini cloud is passed. Outside one, the
		// user's full details are loaded and passed instead, and the last flag follows the same
		// choice.
		MiniCloud miniCloud = mcOf(cloud, path);
		User owner = miniCloud == null ? managementService.getUserDetails(cloud.getCloudId(), cloud.getCloudName(), user)
				: null;
		resourceService.uploadResourceFile(cloud.getCloudId(), cloud.getCloudName(), cloud,
				element(path, name, true), user, false, owner, miniCloud, miniCloud != null);
	}

	/** Trash as deleteFilesInCloud runs it. */
	private void trash(Cloud cloud, User user, String path, String name) throws Exception {
		MiniCloud miniCloud = mcOf(cloud, path);
		User owner = miniCloud == null ? user : null;
		// Looks the record up first, as the controller does: outside a mini cloud by user name and
		// user, inside one by an empty name and the mini cloud. The record must exist, because its
		// folder flag decides between deleting a file and deleting a folder tree.
		BackUpImage image = resourceService.getExistingSyncBackUpImage(cloud.getCloudId(),
				miniCloud == null ? user.getUserName() : "", cloud.getCloudName(), name, path, owner, miniCloud);
		// The acting user's name is passed in both cases, so a deletion inside a mini cloud is
		// recorded against the member who made it, as the trash test checks.
		assertThat(resourceService.deleteResourceFile(cloud.getCloudId(), cloud.getCloudName(), name, path,
				user.getUserName(), miniCloud != null, false, owner, miniCloud, image.isFolder())).isNotNull();
	}

	/** The present entry at the path, whoever wrote it. */
	private BackUpImage existing(Cloud cloud, String path, String name) {
		// Empty user name, no owner and no mini cloud. A trashed entry gives null, and the trash
		// and rename tests rely on that.
		return resourceService.getExistingSyncBackUpImage(cloud.getCloudId(), "", cloud.getCloudName(), name, path,
				null, null);
	}

	private File uploadFile(Cloud cloud, String name) {
		return new File(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultUploadPath(cloud.getCloudName()),
				name);
	}

	private File stored(Cloud cloud, String fSPath) {
		// Stored content lives at the base path, then ROOT, then the record's fSPath.
		return new File(registry.get(cloud.getCloudId()).getPropertyFileValueZallaviaFolderBasePath(
				cloud.getCloudName()) + ROOT + "/" + fSPath);
	}

	/** A version as a sync client writes it: a new record, its content in the store. */
	private BackUpImage version(Cloud cloud, String user, String path, String name, String content, long time)
			throws Exception {
		BackUpImage image = new BackUpImage();
		image.setUserName(user);
		image.setDevicePath(path);
		image.setFileName(name);
		image.setMd5Checksum(DigestUtils.md5Hex(content));
		// Stores the content under the first two hex characters of its MD5, then a slash and the
		// full checksum, the layout that stored() resolves. A checksum starting with 3f gives 3f/
		// followed by the whole checksum.
		image.setfSPath(image.getMd5Checksum().substring(0, 2) + "/" + image.getMd5Checksum());
		image.setStatus("MODIFIED");
		image.setPresent(true);
		// Both timestamps take the given time, which orders the versions. getVersions returns the
		// newest first, as the purge test shows with 3000 before 2000.
		image.setLastServerModifiedTime(time);
		image.setCrawlStartTimestamp(time);
		File file = stored(cloud, image.getfSPath());
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		// Each call saves a new record without looking for an earlier one, so repeated calls for
		// one path build a version history.
		syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(), cloud.getCloudName(), image, null, null);
		return image;
	}

	@Test
	void listingShowsOwnEntriesAndPermittedMiniCloudsOnly() throws Exception {
		Cloud cloud = cloud(601, 1);
		User alice = user(cloud, "alice", 0);
		user(cloud, "bob", 0);
		miniCloud(cloud, "Team", "bob", "alice");
		miniCloud(cloud, "Secret", "bob");
		folder(cloud, "alice", ROOT, "docs");
		upload(cloud, "alice", DOCS, "a.txt", "a");
		upload(cloud, "bob", ROOT, "bob.txt", "b");
		upload(cloud, "bob", TEAM, "t.txt", "t");

		// at the root the controller drops the mini clouds the user may not see
		List<MiniCloudElement> restricted = miniCloudService.getAllMiniClouds(601, "rc601").getMiniClouds();
		List<MiniCloudElement> own = miniCloudService.getAllMiniCloudsForUser(601, "rc601", alice.getUserId())
				.getMiniClouds();
		// removeAll depends on MiniCloudElement equality. What remains is the set of mini clouds
		// alice may not see, passed to getChildren as the restricted list next to her own.
		restricted.removeAll(own);
		List<MiniCloudFileElement> root = resourceService.getChildren(601, "rc601", ROOT, 0, restricted, own,
				"alice", alice.getUserId(), false);
		// At the root alice sees her docs folder and Team. bob's root file and Secret are left
		// out, and only Team is flagged as a mini cloud.
		assertThat(root).extracting(MiniCloudFileElement::getFileName).containsExactlyInAnyOrder("docs", "Team");
		assertThat(root).filteredOn(MiniCloudFileElement::isMinicloud).extracting(MiniCloudFileElement::getFileName)
				.containsExactly("Team");
		// Inside Team, a member sees the file bob uploaded, even with null restriction lists.
		assertThat(resourceService.getChildren(601, "rc601", TEAM, 0, null, null, "alice", alice.getUserId(), false))
				.extracting(MiniCloudFileElement::getFileName).containsExactly("t.txt");

		trash(cloud, alice, DOCS, "a.txt");
		// After the trash, the plain listing of docs is empty. With the last argument true it also
		// lists deleted entries, which show exists as false.
		assertThat(resourceService.getChildren(601, "rc601", DOCS, 0, null, null, "alice", alice.getUserId(), false))
				.isEmpty();
		assertThat(resourceService.getChildren(601, "rc601", DOCS, 0, null, null, "alice", alice.getUserId(), true))
				.extracting(MiniCloudFileElement::isExists).containsExactly(false);
	}

	@Test
	void tokenCheckAndGatewayCallOverHttp() {
		Cloud cloud = cloud(602, 1);
		User alice = user(cloud, "alice", 0);
		token(cloud, alice, "tok-602");
		// the external-file delete runs no licence check, only the token check of the listing
		assertThat(externalDelete("tok-602", "alice")).isEqualTo(200);
		// A valid token sent with another user's name, and an unknown token, both give 401.
		assertThat(externalDelete("tok-602", "bob")).isEqualTo(401);
		assertThat(externalDelete("unknown", "alice")).isEqualTo(401);

		// the external download asks the gateway of the setting (this machine), which does not answer
		HttpHeaders headers = new HttpHeaders();
		headers.add("cloudName", "rc602");
		headers.add("userName", "alice");
		headers.add("token", "unknown");
		// An unknown token is refused with 401 before the request gets any further.
		assertThat(rest.exchange("/download/externalfile/", HttpMethod.GET, new HttpEntity<>(headers), String.class)
				.getStatusCode().value()).isEqualTo(401);
		// With a valid token the request passes the check, so the status becomes 500 from the
		// gateway step instead of 401.
		headers.set("token", "tok-602");
		assertThat(rest.exchange("/download/externalfile/", HttpMethod.GET, new HttpEntity<>(headers), String.class)
				.getStatusCode().value()).isEqualTo(500);
	}

	private int externalDelete(String token, String userName) {
		HttpHeaders headers = new HttpHeaders();
		headers.add("token", token);
		headers.add("userName", userName);
		// The cloud name travels in the URL path, and only token and userName are sent as headers.
		// TestRestTemplate returns error statuses instead of throwing, so the status code can be
		// returned.
		return rest.exchange("/cloud/rc602/externalfiles/delete/", HttpMethod.DELETE, new HttpEntity<>(headers),
				String.class).getStatusCode().value();
	}

	@Test
	void validateFindsPresentFilesByPathOrRevisionAndBackupsById() throws Exception {
		Cloud cloud = cloud(603, 1);
		User alice = user(cloud, "alice", 0);
		user(cloud, "bob", 0);
		MiniCloud team = miniCloud(cloud, "Team", "bob", "alice");
		BackUpImage a = upload(cloud, "alice", DOCS, "a.txt", "a");
		upload(cloud, "bob", TEAM, "t.txt", "t");

		// Asked for A.TXT, the look-up finds a.txt, so the file name is matched without regard to
		// case. The revision id reported is the record's own id.
		FileRevisionElement byPath = resourceService.validateResourceFile(603, "alice", "rc603", "A.TXT", DOCS, alice,
				null);
		assertThat(byPath.getRevisionId()).isEqualTo(a.getId());
		// validateResourceFileByRevId finds the same record from its id string.
		assertThat(resourceService.validateResourceFileByRevId(603, "alice", a.getId().toString(), alice, null)
				.getFileName()).isEqualTo("a.txt");
		// Inside the mini cloud the user name is empty and the mini cloud is passed.
		assertThat(resourceService.validateResourceFile(603, "", "rc603", "t.txt", TEAM, null, team)).isNotNull();
		assertThat(resourceService.validateResourceFile(603, "alice", "rc603", "none.txt", DOCS, alice, null)).isNull();

		trash(cloud, alice, DOCS, "a.txt");
		// Once trashed, the file is no longer found.
		assertThat(resourceService.validateResourceFile(603, "alice", "rc603", "a.txt", DOCS, alice, null)).isNull();

		// with a product type the backup record is looked up by its id
		BackUpImage backup = new BackUpImage();
		backup.setFileName("report.doc");
		backup.setDevicePath("C:/work");
		backup.setPresent(true);
		backUpImageDao.saveImageToBackUpDao(603, "rc603", backup, null);
		// backup.getId() is read after the save, which must have assigned it. The three-argument
		// form returns that id as backupId.
		assertThat(resourceService.validateResourceFile(603, "rc603", backup.getId().toString()).getBackupId())
				.isEqualTo(backup.getId().toString());
	}

	@Test
	void uploadStoresContentByMd5AndFoldersBlockTheSameName() throws Exception {
		Cloud cloud = cloud(604, 1);
		user(cloud, "alice", 0);
		// Before folder() runs, the folder look-up gives null; afterwards it finds the folder.
		assertThat(resourceService.getExistingSyncBackUpImageForFolder(604, "alice", "rc604", "docs", ROOT, null,
				null)).isNull();
		folder(cloud, "alice", ROOT, "docs");
		assertThat(resourceService.getExistingSyncBackUpImageForFolder(604, "alice", "rc604", "docs", ROOT, null,
				null)).isNotNull();
		// The folder's time is kept so the test can show the upload below does not move it
		// backwards.
		long folderTime = existing(cloud, ROOT, "docs").getLastServerModifiedTime();

		BackUpImage a = upload(cloud, "alice", DOCS, "a.txt", "x".repeat(1500));
		assertThat(a.getStatus()).isEqualTo("ADDED");
		// For 1500 bytes of content the recorded size is expected to be 2, so the size is not
		// stored as a byte count.
		assertThat(a.getSize()).isEqualTo(2);
		assertThat(a.getfSPath()).endsWith(a.getMd5Checksum());
		assertThat(stored(cloud, a.getfSPath())).hasContent("x".repeat(1500));
		// The upload consumes its file in the upload folder after storing the content under its
		// MD5.
		assertThat(uploadFile(cloud, "a.txt")).doesNotExist();
		assertThat(existing(cloud, ROOT, "docs").getLastServerModifiedTime()).isGreaterThanOrEqualTo(folderTime);

		// the same content again changes nothing; new content makes the file MODIFIED
		upload(cloud, "alice", DOCS, "a.txt", "x".repeat(1500));
		// An unchanged upload also consumes its upload file, and the status stays ADDED.
		assertThat(uploadFile(cloud, "a.txt")).doesNotExist();
		assertThat(existing(cloud, DOCS, "a.txt").getStatus()).isEqualTo("ADDED");
		assertThat(upload(cloud, "alice", DOCS, "a.txt", "y").getStatus()).isEqualTo("MODIFIED");

		// A colon in the name makes the upload return null instead of storing anything.
		assertThat(resourceService.uploadResourceFile(604, "rc604", cloud, element(DOCS, "a:b.txt", false), "alice",
				false, null, null, false)).isNull();
	}

	@Test
	void trashMarksFileOrWholeFolderAbsent() throws Exception {
		Cloud cloud = cloud(605, 1);
		User alice = user(cloud, "alice", 0);
		user(cloud, "bob", 0);
		miniCloud(cloud, "Team", "bob", "alice");
		folder(cloud, "alice", ROOT, "docs");
		folder(cloud, "alice", DOCS, "sub");
		upload(cloud, "alice", DOCS, "a.txt", "a");
		upload(cloud, "alice", DOCS + "/sub", "b.txt", "b");
		upload(cloud, "bob", TEAM, "t.txt", "t");

		// Trashing docs marks its whole subtree absent: the folder, its file, the subfolder and
		// the file inside it.
		trash(cloud, alice, ROOT, "docs");
		assertThat(existing(cloud, ROOT, "docs")).isNull();
		assertThat(existing(cloud, DOCS, "a.txt")).isNull();
		assertThat(existing(cloud, DOCS, "sub")).isNull();
		assertThat(existing(cloud, DOCS + "/sub", "b.txt")).isNull();
		// deleting again: the controller's look-up finds nothing (403)
		assertThat(resourceService.getExistingSyncBackUpImage(605, "alice", "rc605", "a.txt", DOCS, alice, null))
				.isNull();

		// inside a mini cloud a member deletes another member's file
		trash(cloud, alice, TEAM, "t.txt");
		assertThat(existing(cloud, TEAM, "t.txt")).isNull();
		// Versions of the mini cloud file are read with an empty user and the mini cloud. The
		// newest one records alice, the member who trashed it.
		assertThat(syncBackUpImageDAO.getVersions(605, "rc605", "", "t.txt", TEAM, null, mcOf(cloud, TEAM)).get(0)
				.getUserName()).isEqualTo("alice");
	}

	@Test
	void purgeKeepsTheNewestVersionsThenOnlyTheCurrent() throws Exception {
		// The cloud is created with versioning 2 and alice has no policy. The first purge leaves
		// the two newest versions of a.txt.
		Cloud cloud = cloud(606, 2);
		user(cloud, "alice", 0);
		BackUpImage v1 = version(cloud, "alice", DOCS, "a.txt", "one", 1000);
		version(cloud, "alice", DOCS, "a.txt", "two", 2000);
		BackUpImage v3 = version(cloud, "alice", DOCS, "a.txt", "three", 3000);
		version(cloud, "alice", DOCS, "b.txt", "single", 1000);
		// The licence check supplies the CloudLicenseTo that the batches need. Status 1 is what
		// these tests accept as a completed batch.
		CloudLicenseTo cl = licenseService.validateLicense("rc606");

		assertThat(deleteDelegate.deleteAllOlderThrashResourcesAccordingToVersion(cl, "admin").getStatus())
				.isEqualTo(1);
		assertThat(syncBackUpImageDAO.getVersions(606, "rc606", "alice", "a.txt", DOCS, null, null))
				.extracting(BackUpImage::getLastServerModifiedTime).containsExactly(3000L, 2000L);
		// The content of the oldest version is deleted along with its record.
		assertThat(stored(cloud, v1.getfSPath())).doesNotExist();

		// The second purge keeps only the current version of each file. b.txt had a single
		// version, and v3's content stays.
		assertThat(deleteDelegate.deleteAllOlderThrashResourceExceptCurrent(cl, "admin").getStatus()).isEqualTo(1);
		assertThat(syncBackUpImageDAO.getVersions(606, "rc606", "alice", "a.txt", DOCS, null, null))
				.extracting(BackUpImage::getId).containsExactly(v3.getId());
		assertThat(syncBackUpImageDAO.getVersions(606, "rc606", "alice", "b.txt", DOCS, null, null)).hasSize(1);
		assertThat(stored(cloud, v3.getfSPath())).exists();
	}

	@Test
	void restoreBringsBackFileWithItsParentsOrRefusesAFileInTheirPlace() throws Exception {
		Cloud cloud = cloud(607, 1);
		User alice = user(cloud, "alice", 0);
		folder(cloud, "alice", ROOT, "docs");
		upload(cloud, "alice", DOCS, "a.txt", "a");
		upload(cloud, "alice", DOCS, "c.txt", "c");
		// A present file is not offered for restore; the look-up returns null until the file is
		// trashed.
		assertThat(resourceService.validateResourceFileForRestore(607, "alice", "rc607", "a.txt", DOCS, alice, null))
				.isNull();
		// Trashing docs also takes a.txt and c.txt with it.
		trash(cloud, alice, ROOT, "docs");

		FileRevisionElement file = resourceService.validateResourceFileForRestore(607, "alice", "rc607", "a.txt",
				DOCS, alice, null);
		// Restoring a.txt brings back its parent docs but not its sibling c.txt, and the restored
		// record has status RESTORED.
		assertThat(resourceService.restoreLastResources(607, "rc607", cloud, file.getFileCompletePath(),
				file.getFileName(), "alice", "alice", alice, null, file.isFolder())).isNotNull();
		assertThat(existing(cloud, DOCS, "a.txt").getStatus()).isEqualTo("RESTORED");
		assertThat(existing(cloud, ROOT, "docs")).isNotNull();
		assertThat(existing(cloud, DOCS, "c.txt")).isNull();

		// a file now stands where the parent folder was: 409 in the controller
		trash(cloud, alice, ROOT, "docs");
		// Writes a file named docs at the root, where the folder used to be.
		upload(cloud, "alice", ROOT, "docs", "not a folder");
		// Restoring c.txt now throws BaseException, because its parent path is a file.
		assertThatThrownBy(() -> resourceService.restoreLastResources(607, "rc607", cloud, DOCS, "c.txt", "alice",
				"alice", alice, null, false)).isInstanceOf(BaseException.class);
	}

	@Test
	void restoreAllAndRestoreRevisionWorkFromTheOlderStore() throws Exception {
		Cloud cloud = cloud(627, 1);
		User alice = user(cloud, "alice", 0);
		upload(cloud, "alice", DOCS, "a.txt", "a");
		trash(cloud, alice, DOCS, "a.txt");
		// Seeds the older revision store with a consolidated image at the same path and a DELETED
		// revision by alice, so restore-all also finds an entry there.
		ConsolidatedImage image = new ConsolidatedImage();
		image.setDevicePath(DOCS);
		image.setFileName("a.txt");
		mongoTemplate.save(image, "consolidatedImage_627");
		FileRevision deleted = new FileRevision();
		deleted.setConsolidatedImage(image);
		deleted.setStatus("DELETED");
		deleted.setUserName("alice");
		fileRevisionDao.saveRevision(627, "rc627", deleted);

		// The count of deleted files read here is passed through to restoreAllResources.
		Long count = resourceService.getCountOfAlldeletedResourceFiles(627, "rc627");
		CloudLicenseTo cl = licenseService.validateLicense("rc627");
		assertThat(deleteDelegate.restoreAllResources("alice", true, cl, 627, "rc627", 500, count).getStatus())
				.isEqualTo(1);
		// The trashed sync record comes back with status RESTORED.
		assertThat(existing(cloud, DOCS, "a.txt").getStatus()).isEqualTo("RESTORED");

		// restore/revision: an older revision of b.txt becomes the file again
		String[] first = blukrypt(cloud, DOCS, "b.txt", 1024, "Portal").split("-");
		blukrypt(cloud, DOCS, "b.txt", 2048, "Portal");
		FileRevision r1 = resourceService.getLatestRevisionForConsId(627, first[1]);
		// After the second entry the latest revision is MODIFIED. The first revision is then
		// loaded by its id from fileRevision_627.
		assertThat(r1.getStatus()).isEqualTo("MODIFIED");
		r1 = mongoTemplate.findById(new ObjectId(first[0]), FileRevision.class, "fileRevision_627");
		FileRevisionElement element = new FileRevisionElement();
		element.setFileCompletePath(DOCS);
		element.setFileName("b.txt");
		element.setMd5checksum(r1.getMd5());
		element.setSize("1");
		element.setfSPath(r1.getfSPath());
		element.setFileRevisionId(first[0]);
		// The element carries the first revision's checksum, fSPath and id. An empty list back
		// means the restore went through.
		assertThat(resourceService.restoreResoruces(627, "rc627", cloud, element, "alice")).isEmpty();
		FileRevision restored = resourceService.getLatestRevisionForConsId(627, first[1]);
		// A new latest revision with status RESTORED copies the old revision's checksum and
		// storage path.
		assertThat(restored.getStatus()).isEqualTo("RESTORED");
		assertThat(restored.getMd5()).isEqualTo(r1.getMd5());
		assertThat(restored.getfSPath()).isEqualTo(r1.getfSPath());
		element.setFolder(true);
		// The same element flagged as a folder makes restoreResoruces return null.
		assertThat(resourceService.restoreResoruces(627, "rc627", cloud, element, "alice")).isNull();
	}

	@Test
	void contentSearchIndexFollowsCopyTrashAndPermanentDelete() throws Exception {
		Cloud cloud = cloud(623, 1);
		User alice = user(cloud, "alice", 0);
		folder(cloud, "alice", ROOT, "archive");
		upload(cloud, "alice", DOCS, "a.txt", "a");
		String archive = ROOT + "/archive";
		// Validates a.txt for copying, then copies it into archive with the last flag true. The
		// entries that come back go to addFilesToTable, which leaves one present index entry.
		FileRevisionElement a = resourceService.validateResourceFileForCopy(623, "alice", "rc623", "a.txt", DOCS,
				alice, null);
		// with search on the controller hands the entries to SearchService (addSearchIndexToTable)
		searchService.addFilesToTable(resourceService.copyResourceFile(623, "rc623", cloud, a, archive, "alice",
				false, alice, alice, null, null, true), "rc623");
		assertThat(index(623)).extracting(SearchIndex::isPresent).containsExactly(true);

		// Trashing the copy with the search flag set marks its index entry absent and records one
		// deleted-index entry.
		resourceService.deleteResourceFile(623, "rc623", "a.txt", archive, "alice", false, true, alice, null, false);
		assertThat(index(623)).extracting(SearchIndex::isPresent).containsExactly(false);
		assertThat(mongoTemplate.findAll(DeletedSearchIndex.class, "deletedSearchIndex_623")).hasSize(1);

		// Deleting it permanently from the trash, with search on, removes the index entry
		// altogether.
		deleteTimerService.deleteFileEntryFromTrashDirectly(623, "alice", "rc623", cloud, true,
				element(archive, "a.txt", false), alice, null);
		assertThat(index(623)).isEmpty();
	}

	private List<SearchIndex> index(int cloudId) {
		// Reads the cloud's own search index collection directly.
		return mongoTemplate.findAll(SearchIndex.class, "searchIndex_" + cloudId);
	}

	@Test
	void emptyTrashAndPermanentDeleteRemoveEveryRevisionAndUnusedContent() throws Exception {
		Cloud cloud = cloud(608, 1);
		User alice = user(cloud, "alice", 0);
		user(cloud, "bob", 0);
		MiniCloud team = miniCloud(cloud, "Team", "bob", "alice");
		folder(cloud, "alice", ROOT, "docs");
		folder(cloud, "alice", DOCS, "old");
		BackUpImage a = upload(cloud, "alice", DOCS, "a.txt", "a");
		upload(cloud, "alice", DOCS + "/old", "b.txt", "b");
		upload(cloud, "alice", DOCS, "keep.txt", "keep");
		upload(cloud, "bob", TEAM, "t.txt", "t");
		trash(cloud, alice, DOCS, "a.txt");
		trash(cloud, alice, DOCS, "old");
		// alice trashes a file, a folder with a file below it, and, as a member, bob's file in
		// Team.
		trash(cloud, alice, TEAM, "t.txt");

		// permanent delete of one folder (validateResourceFileForDelete, then the timer service)
		FileRevisionElement old = resourceService.validateResourceFileForDelete(608, "alice", "rc608", "old", DOCS,
				alice, null);
		deleteTimerService.deleteFileEntryFromTrashDirectly(608, "alice", "rc608", cloud, false,
				element(old.getFileCompletePath(), old.getFileName(), old.isFolder()), alice, null);
		// The permanent delete removes every record of old and of b.txt below it. a.txt still has
		// two records: the upload and its deletion.
		assertThat(syncBackUpImageDAO.getVersions(608, "rc608", "alice", "old", DOCS, alice, null)).isEmpty();
		assertThat(syncBackUpImageDAO.getVersions(608, "rc608", "alice", "b.txt", DOCS + "/old", alice, null))
				.isEmpty();
		assertThat(syncBackUpImageDAO.getVersions(608, "rc608", "alice", "a.txt", DOCS, alice, null)).hasSize(2);

		// Emptying alice's trash removes a.txt's records, the Team file she trashed and a.txt's
		// stored content. The present keep.txt is untouched.
		StatusDetailTO status = deleteDelegate.deleteThrashResources("alice", licenseService.validateLicense("rc608"),
				608, false);
		assertThat(status.getStatus()).isEqualTo(1);
		assertThat(syncBackUpImageDAO.getVersions(608, "rc608", "alice", "a.txt", DOCS, alice, null)).isEmpty();
		assertThat(syncBackUpImageDAO.getVersions(608, "rc608", "", "t.txt", TEAM, null, team)).isEmpty();
		assertThat(stored(cloud, a.getfSPath())).doesNotExist();
		assertThat(existing(cloud, DOCS, "keep.txt")).isNotNull();
	}

	@Test
	void trashBatchIsRefusedWhileOneRuns() throws Exception {
		Cloud cloud = cloud(621, 1);
		User alice = user(cloud, "alice", 0);
		upload(cloud, "alice", DOCS, "a.txt", "a");
		trash(cloud, alice, DOCS, "a.txt");
		CloudLicenseTo cl = licenseService.validateLicense("rc621");

		// a batch of alice holds the cloud's lock (the lock the delegate takes in the cache)
		CacheHelper cache = new CacheHelper(621, registry);
		// The key is the cloud name followed by :BATCHOPERATION, and the value names the holder
		// after locked:, with an expiry of 7200. While the key exists, a batch returns status 2
		// with the holder's name as its basic info.
		cache.addValueToCache("rc621:BATCHOPERATION", "locked:alice", 7200);
		StatusDetailTO refused = deleteDelegate.deleteThrashResources("alice", cl, 621, false);
		assertThat(refused.getStatus()).isEqualTo(2);
		assertThat(refused.getBasicInfo()).isEqualTo("alice");
		// The lock covers the whole cloud, so bob's purge is refused too, and a.txt still has both
		// of its records.
		assertThat(deleteDelegate.deleteAllOlderThrashResourceExceptCurrent(cl, "bob").getStatus()).isEqualTo(2);
		assertThat(syncBackUpImageDAO.getVersions(621, "rc621", "alice", "a.txt", DOCS, alice, null)).hasSize(2);

		cache.removeKeyFromCache("rc621:BATCHOPERATION");
		// With the key removed the batch runs. A second run also returns 1, so an empty trash is
		// not an error, and the first run left no lock behind.
		assertThat(deleteDelegate.deleteThrashResources("alice", cl, 621, false).getStatus()).isEqualTo(1);
		assertThat(deleteDelegate.deleteThrashResources("alice", cl, 621, false).getStatus()).isEqualTo(1);
		assertThat(syncBackUpImageDAO.getVersions(621, "rc621", "alice", "a.txt", DOCS, alice, null)).isEmpty();

		// restore-all: one batch per user at a time
		String key = "rc621:BATCHOPERATIONalice";
		// Restore-all checks a per-user key in MemoryStore instead. alice's key blocks her batch
		// with 2, while bob's batch runs. The finally block removes the key even if an assertion
		// fails.
		MemoryStore.add(key, "alice");
		try {
			assertThat(deleteDelegate.restoreAllResources("alice", true, cl, 621, "rc621", 500, 1L).getStatus())
					.isEqualTo(2);
			assertThat(deleteDelegate.restoreAllResources("bob", true, cl, 621, "rc621", 500, 0L).getStatus())
					.isEqualTo(1);
		} finally {
			MemoryStore.delete(key);
		}
	}

	@Test
	void versionsFollowThePolicyAndCarryComments() throws Exception {
		// Cloud versioning 3, a policy of 2 for alice and none for carol. With the limit argument
		// 3, alice gets 2 versions and carol gets 3 of her 4.
		Cloud cloud = cloud(609, 3);
		User alice = user(cloud, "alice", 2);
		User carol = user(cloud, "carol", 0);
		version(cloud, "alice", DOCS, "a.txt", "one", 1000);
		version(cloud, "alice", DOCS, "a.txt", "two", 2000);
		BackUpImage v3 = version(cloud, "alice", DOCS, "a.txt", "three", 3000);
		for (int i = 1; i <= 4; i++) {
			version(cloud, "carol", DOCS, "c.txt", "c" + i, 1000 * i);
		}
		List<FileRevisionElement> versions = resourceService.getRevisions(609, "alice", "rc609", "a.txt", DOCS, 3,
				false, alice, null);
		// The newest version comes first.
		assertThat(versions).extracting(FileRevisionElement::getFileRevisionId).hasSize(2)
				.startsWith(v3.getId().toString());
		assertThat(resourceService.getRevisions(609, "carol", "rc609", "c.txt", DOCS, 3, false, carol, null))
				.hasSize(3);
		// An unknown file gives null, not an empty list.
		assertThat(resourceService.getRevisions(609, "alice", "rc609", "none.txt", DOCS, 3, false, alice, null))
				.isNull();

		// The comment is stored on the revision by its id and shows on the newest entry.
		resourceService.updateRevisionComment(609, "rc609", v3.getId().toString(), "final", alice, null);
		assertThat(resourceService.getRevisions(609, "alice", "rc609", "a.txt", DOCS, 3, false, alice, null).get(0)
				.getComment()).isEqualTo("final");
	}

	@Test
	void trashListsTheUsersAndPermittedMiniCloudDeletions() throws Exception {
		Cloud cloud = cloud(611, 1);
		User alice = user(cloud, "alice", 0);
		User bob = user(cloud, "bob", 0);
		miniCloud(cloud, "Team", "bob", "alice");
		miniCloud(cloud, "Secret", "bob");
		upload(cloud, "alice", DOCS, "a.txt", "a");
		upload(cloud, "alice", DOCS, "live.txt", "l");
		upload(cloud, "bob", TEAM, "t.txt", "t");
		upload(cloud, "bob", ROOT + "/Secret", "s.txt", "s");
		upload(cloud, "bob", ROOT, "bob.txt", "b");
		trash(cloud, alice, DOCS, "a.txt");
		trash(cloud, bob, TEAM, "t.txt");
		trash(cloud, bob, ROOT + "/Secret", "s.txt");
		trash(cloud, bob, ROOT, "bob.txt");

		FileListElement page = new FileListElement();
		// alice's trash lists her own deletion and the deletion in Team, where she is a member.
		// Secret's file and bob's own root file are left out, and the page element receives the
		// total as a string.
		List<FileElement> files = resourceService.getDeletedResourceFiles(611, "rc611", 0, 10, "alice", null, page,
				alice);
		assertThat(files).extracting(FileElement::getFileName).containsExactlyInAnyOrder("a.txt", "t.txt");
		assertThat(page.getTotalNoofFiles()).isEqualTo("2");
	}

	@Test
	void renameMovesFileOrFolderContentAndIsAudited() throws Exception {
		Cloud cloud = cloud(612, 1);
		user(cloud, "alice", 0);
		user(cloud, "bob", 0);
		miniCloud(cloud, "Team", "bob", "alice");
		upload(cloud, "bob", TEAM, "t.txt", "t");
		folder(cloud, "alice", ROOT, "docs");
		folder(cloud, "alice", ROOT, "taken");
		upload(cloud, "alice", DOCS, "a.txt", "a");

		// The mini cloud flag is false for the file outside a mini cloud and true for the one in
		// Team. The renamed Team record is attributed to alice, who renamed it.
		assertThat(resourceService.renameResourceFile(612, "rc612", cloud, DOCS, "a.txt", "b.txt", "alice", "Portal",
				false, false)).isNotNull();
		assertThat(resourceService.renameResourceFile(612, "rc612", cloud, TEAM, "t.txt", "u.txt", "alice", "Portal",
				true, false)).isNotNull();
		assertThat(existing(cloud, TEAM, "u.txt").getUserName()).isEqualTo("alice");
		assertThat(existing(cloud, DOCS, "a.txt")).isNull();
		assertThat(existing(cloud, DOCS, "b.txt").getStatus()).isEqualTo("ADDED");
		// Audits are read for device Portal and user alice. The mini cloud rename gets the inside
		// minicloud Team suffix.
		assertThat(auditHistoryDao.getAllAuditsByDeviceAndUser(612, "rc612", "Portal", "alice", 0, 10))
				.extracting(audit -> audit.getActionOnObject())
				.containsExactlyInAnyOrder(DOCS + "/a.txt to " + DOCS + "/b.txt",
						TEAM + "/t.txt to " + TEAM + "/u.txt inside minicloud Team");

		// the controller's checks: 411 for a taken name, 445 while a file of the folder is busy
		assertThat(resourceService.getExistingSyncBackUpImageForFolder(612, "alice", "rc612", "taken", ROOT, null,
				null)).isNotNull();
		// docs has no busy file, so it may be renamed.
		assertThat(resourceService.areSyncFilesInBlukrypt(612, "rc612", "alice", ROOT, "docs", null, null)).isFalse();
		// Renaming the folder, with the last flag true, moves its children: b.txt is now found
		// under papers.
		assertThat(resourceService.renameResourceFile(612, "rc612", cloud, ROOT, "docs", "papers", "alice", "Portal",
				false, true)).isNotNull();
		assertThat(existing(cloud, ROOT, "docs")).isNull();
		assertThat(existing(cloud, ROOT + "/papers", "b.txt")).isNotNull();
		BackUpImage busy = version(cloud, "alice", ROOT + "/papers", "busy.txt", "busy", System.currentTimeMillis());
		busy.setBusy(true);
		// The record is saved a second time with busy set, and that alone makes the busy check
		// report true for papers.
		syncBackUpImageDAO.saveToBackUpImageDB(612, "rc612", busy, null, null);
		assertThat(resourceService.areSyncFilesInBlukrypt(612, "rc612", "alice", ROOT, "papers", null, null))
				.isTrue();
	}

	@Test
	void copyDuplicatesAFolderTreeAndCopiesIntoAMiniCloud() throws Exception {
		Cloud cloud = cloud(613, 1);
		User alice = user(cloud, "alice", 0);
		user(cloud, "bob", 0);
		MiniCloud team = miniCloud(cloud, "Team", "bob", "alice");
		folder(cloud, "alice", ROOT, "docs");
		folder(cloud, "alice", ROOT, "archive");
		folder(cloud, "alice", DOCS, "sub");
		upload(cloud, "alice", DOCS, "a.txt", "a");
		upload(cloud, "alice", DOCS + "/sub", "b.txt", "b");

		FileRevisionElement docs = resourceService.validateResourceFileForCopy(613, "alice", "rc613", "docs", ROOT,
				alice, null);
		// Copying docs into archive recreates the whole tree there and leaves the source in place.
		assertThat(resourceService.copyResourceFile(613, "rc613", cloud, docs, ROOT + "/archive", "alice", false,
				alice, alice, null, null, false)).isNotNull();
		assertThat(existing(cloud, ROOT + "/archive", "docs")).isNotNull();
		assertThat(existing(cloud, ROOT + "/archive/docs", "a.txt")).isNotNull();
		assertThat(existing(cloud, ROOT + "/archive/docs/sub", "b.txt")).isNotNull();
		assertThat(existing(cloud, DOCS, "a.txt")).isNotNull();

		FileRevisionElement a = resourceService.validateResourceFileForCopy(613, "alice", "rc613", "a.txt", DOCS,
				alice, null);
		// Copying into Team passes a null owner and the mini cloud as the destination. Afterwards
		// the file validates inside Team with an empty user.
		assertThat(resourceService.copyResourceFile(613, "rc613", cloud, a, TEAM, "alice", false, alice, null, null,
				team, false)).isNotNull();
		assertThat(resourceService.validateResourceFileForCopy(613, "", "rc613", "a.txt", TEAM, null, team))
				.isNotNull();
		// a present file of that name at the destination: nothing copied (411 in the controller)
		assertThat(resourceService.copyResourceFile(613, "rc613", cloud, a, TEAM, "alice", false, alice, null, null,
				team, false)).isNull();
	}

	@Test
	void moveTakesEachSelectedItemWithItsOwnMiniCloudFlag() throws Exception {
		Cloud cloud = cloud(614, 1);
		User alice = user(cloud, "alice", 0);
		user(cloud, "bob", 0);
		MiniCloud team = miniCloud(cloud, "Team", "bob", "alice");
		folder(cloud, "alice", ROOT, "archive");
		upload(cloud, "bob", TEAM, "t.txt", "t");
		upload(cloud, "alice", DOCS, "a.txt", "a");
		String target = ROOT + "/archive";

		// with the user's flag (the last path's, before the mend) the mini cloud file is not found
		FileRevisionElement t = resourceService.validateResourceFile(614, "", "rc614", "t.txt", TEAM, null, team);
		// Passing the user as owner and no source mini cloud, the move returns null.
		assertThat(resourceService.moveResourceFile(614, "rc614", cloud, t, target, "alice", false, alice, alice,
				null, null, false)).isNull();

		// With the mini cloud flag set and Team as the source the move succeeds, and the file
		// lands in alice's own archive.
		assertThat(resourceService.moveResourceFile(614, "rc614", cloud, t, target, "alice", true, null, alice,
				team, null, false)).isNotNull();
		FileRevisionElement a = resourceService.validateResourceFile(614, "alice", "rc614", "a.txt", DOCS, alice,
				null);
		assertThat(resourceService.moveResourceFile(614, "rc614", cloud, a, target, "alice", false, alice, alice,
				null, null, false)).isNotNull();
		assertThat(existing(cloud, TEAM, "t.txt")).isNull();
		assertThat(existing(cloud, DOCS, "a.txt")).isNull();
		// The moved file is found under the user's own path, with alice as owner.
		assertThat(resourceService.getExistingSyncBackUpImage(614, "alice", "rc614", "t.txt", target, alice, null))
				.isNotNull();
		assertThat(existing(cloud, target, "a.txt")).isNotNull();
	}

	@Test
	void rootDetailsReportTheSpaceUsed() {
		Cloud cloud = cloud(615, 1);
		// With no overview saved, the space used is 0. Two overviews of 300 and 200 give 500, so
		// the entries are summed, and a parent directory other than home gives null.
		assertThat(directoryService.getCloudParentDirectoryDetails(615, "rc615", cloud, new String[] { "home" })
				.getSpaceUsed()).isEqualTo("0");
		resourceService.saveSyncOverview(615, 300L, 0L, 0L, 0L);
		resourceService.saveSyncOverview(615, 200L, 0L, 0L, 0L);
		assertThat(directoryService.getCloudParentDirectoryDetails(615, "rc615", cloud, "home".split(","))
				.getSpaceUsed()).isEqualTo("500");
		assertThat(directoryService.getCloudParentDirectoryDetails(615, "rc615", cloud, new String[] { "other" })
				.getSpaceUsed()).isNull();
	}

	/**
	 * Enters a file as the portal does, with a checksum built from the name and size and with
	 * gateway gw-1. The result is either the two ids joined by a hyphen or an error code such as
	 * SPECIAL_CHARACTERS.
	 */
	private String blukrypt(Cloud cloud, String path, String name, long bytes, String device) throws Exception {
		FileElement element = element(path, name, false);
		element.setSize(String.valueOf(bytes));
		element.setMd5checksum(DigestUtils.md5Hex(name + bytes));
		element.setGatewayName("gw-1");
		return resourceService.insertSyncEntryForFileUsingPortal(cloud.getCloudId(), cloud.getCloudName(), cloud,
				element, "alice", false, device, false);
	}

	@Test
	void precheckRefusesTooBigFilesAndTooManyFiles() throws Exception {
		Cloud cloud = cloud(616, 1);
		user(cloud, "alice", 0);
		blukrypt(cloud, DOCS, "big.iso", 600 * 1024 * 1024L, "Portal");
		blukrypt(cloud, DOCS, "small.txt", 1024, "Portal");
		// A limit of 0 refuses the 600 MB file and a limit of 1000 accepts it. An unknown path is
		// refused.
		assertThat(resourceService.getvalidateFilesRequests(616, "alice", "rc616", 0, 0, DOCS + "/big.iso", false))
				.isFalse();
		assertThat(resourceService.getvalidateFilesRequests(616, "alice", "rc616", 1000, 0, DOCS + "/big.iso", false))
				.isTrue();
		assertThat(resourceService.getvalidateFilesRequests(616, "alice", "rc616", 0, 0, DOCS + "/none", false))
				.isFalse();
		// With the folder flag set, the fifth argument bounds the file count: 2 admits the two
		// files in docs, and 1 refuses them.
		assertThat(resourceService.getvalidateFilesRequests(616, "alice", "rc616", 1000, 2, DOCS, true)).isTrue();
		assertThat(resourceService.getvalidateFilesRequests(616, "alice", "rc616", 1000, 1, DOCS, true)).isFalse();
	}

	@Test
	void miniCloudNameCheckIgnoresCase() throws Exception {
		Cloud cloud = cloud(617, 1);
		user(cloud, "bob", 0);
		miniCloud(cloud, "Team", "bob");
		// The name check ignores case, and a plain folder name is not a mini cloud.
		assertThat(miniCloudService.isMiniCloud(617, "rc617", "team")).isTrue();
		assertThat(miniCloudService.isMiniCloud(617, "rc617", "docs")).isFalse();
	}

	@Test
	void mobileDownloadStreamsTheLatestRevisionsContent() throws Exception {
		Cloud cloud = cloud(619, 1);
		user(cloud, "alice", 0);
		blukrypt(cloud, DOCS, "m.txt", 5, "Portal");
		assertThat(resourceService.getExistingConsolidatedImage(619, "alice", "rc619", "m.txt", DOCS)).isNotNull();
		// the gateway stores the content under the revision's path
		FileRevision revision = fileRevisionDao.getLatestRevision(619, "rc619",
				resourceService.getExistingConsolidatedImage(619, "alice", "rc619", "m.txt", DOCS).getId());
		// The test writes the content itself at the revision's path in the store.
		File content = stored(cloud, revision.getfSPath());
		content.getParentFile().mkdirs();
		Files.writeString(content.toPath(), "hello");
		// downloadFile streams the latest revision's content. An unknown name throws
		// ResourceFunnelException with code 404.
		try (BufferedInputStream in = downloadService.downloadFile(619, "alice", "rc619", DOCS, "m.txt")) {
			assertThat(new String(in.readAllBytes(), StandardCharsets.UTF_8)).isEqualTo("hello");
		}
		assertThatThrownBy(() -> downloadService.downloadFile(619, "alice", "rc619", DOCS, "none.txt"))
				.isInstanceOf(ResourceFunnelException.class)
				.satisfies(e -> assertThat(((ResourceFunnelException) e).getResponseCode()).isEqualTo(404));
	}

	@Test
	void bluKryptEntryWritesRevisionParentsAndStorageAndIsFoundAgain() throws Exception {
		Cloud cloud = cloud(620, 1);
		User alice = user(cloud, "alice", 0);
		UserSyncOverView storage = new UserSyncOverView();
		// A storage overview is saved and linked to alice, and a device is registered, so the
		// entry can resolve both.
		userSyncOverViewDao.saveUserSyncOverViewToDB(620, storage);
		alice.setUserSyncOverView(storage);
		userDao.saveUser(620, "rc620", alice);
		Device device = new Device();
		device.setDeviceUUID("dev-620");
		device.setDeviceName("laptop");
		deviceDao.updateDevice(620, device);

		String[] ids = blukrypt(cloud, DOCS, "a.txt", 3000, "dev-620").split("-");
		// The first entry also creates the docs parent as a folder image.
		assertThat(resourceService.getExistingConsolidatedImage(620, "alice", "rc620", "docs", ROOT).isFolder())
				.isTrue();
		assertThat(resourceService.getDeviceNameByUUID(620, "rc620", "dev-620")).isEqualTo("laptop");
		// A star in the name returns SPECIAL_CHARACTERS instead of ids.
		assertThat(blukrypt(cloud, DOCS, "a*b.txt", 1, "Portal")).isEqualTo("SPECIAL_CHARACTERS");
		blukrypt(cloud, DOCS, "b.txt", 3000, "Portal");
		// Two entries of 3000 bytes give 6.0, one unit per 1000 bytes; the rejected entry adds
		// nothing.
		assertThat(userDao.getUserByName(620, "alice").getUserSyncOverView().getStorageUtilized()).isEqualTo(6.0);

		// update/sync/table and synRevisionId
		resourceService.updateExternalStorageStatusOfFile(620, "rc620", new ObjectId(ids[0]), "ES");
		// The storage place is set on the revision by id. The latest revision for the image id is
		// that same revision, carrying ES and the gateway name from the entry.
		FileRevision latest = resourceService.getLatestRevisionForConsId(620, ids[1]);
		assertThat(latest.getId().toString()).isEqualTo(ids[0]);
		assertThat(latest.getStoragePlace()).isEqualTo("ES");
		assertThat(latest.getGatewayName()).isEqualTo("gw-1");
	}
}
