/*
 * Drives the resource sync service against the database through Spring-injected beans, calling it
 * the way the sync controllers do. Each test uses its own cloud id, so collections whose names end
 * in that id, such as "syncPolicy_" + id, never collide between tests. cloud() builds an unsaved
 * Cloud, user() stores a user, mkdir() and upload() create entries through uploadResourceFile, and
 * list() and names() read them back through getChildren. tree() builds the docs hierarchy that
 * several tests start from. Order matters: a folder must exist before anything is uploaded under
 * it, and a mini cloud's folder entry is uploaded before content goes into it.
 */
package com.zallavia.sync.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

import com.zallavia.IntegrationTestBase;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileRevisionElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudFileElement;
import com.zallavia.paracloud.element.SharedFileImageElement;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SyncOverView;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UsersSharedFile;
import com.zallavia.pcsd.domain.SyncPolicy;
import com.zallavia.psc.service.DirectoryStatisticsService;

/**
 * The sync resource jobs (ResourceController, sync controllers) through the ResourceSyncService
 * bean, as the controllers call it behind their licence check, on the MongoDB stand-in.
 */
class ResourceSyncJobsTest extends IntegrationTestBase {

	/**
	 * Every path in these tests starts under this folder, and listing it returns the user's
	 * top-level entries together with the mini cloud folders.
	 */
	private static final String ROOT = "ZallaVia";

	@Autowired
	private ResourceSyncService resourceService;
	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;
	@Autowired
	private DirectoryStatisticsService directoryService;
	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;
	@Autowired
	private FileRevisionDao fileRevisionDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private CloudConfigRegistry registry;
	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * The Cloud is only built in memory, never saved. Its name is "res" + id, so cloud 510 is
	 * named "res510", the literal the last test passes. The versioning value of 10 is what the
	 * version-pruning test hands to getRevisions.
	 */
	private static Cloud cloud(int cloudId) {
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName("res" + cloudId);
		cloud.setVersioningEnabled(10);
		return cloud;
	}

	/**
	 * The user is stored under the cloud's id and name. A null policy name leaves the user without
	 * a sync policy, which the storage-limit test expects to mean no limit at all.
	 */
	private User user(Cloud cloud, String name, String syncPolicyName) {
		User user = new User();
		user.setUserName(name);
		user.setSyncPolicyName(syncPolicyName);
		userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), user);
		return user;
	}

	/** No code writes sync policies, so the test stores the policy record the users name. */
	private void syncPolicy(Cloud cloud, String name, int maxVersions, int userSizeAllowedGb) {
		SyncPolicy policy = new SyncPolicy();
		policy.setPolicyName(name);
		policy.setMaxVersions(maxVersions);
		policy.setUserSizeAllowed(userSizeAllowedGb);
		// The collection name carries the cloud id, so cloud 512 reads its policies from
		// "syncPolicy_512". The allowed size is in GB, and the tests use -1 for a user with no
		// limit.
		mongoTemplate.save(policy, "syncPolicy_" + cloud.getCloudId());
	}

	/**
	 * The path is the parent folder and the name is the entry inside it, so a.txt in docs is
	 * element(ROOT + "/docs", "a.txt", false). Exists is always set to true.
	 */
	private static FileElement element(String path, String name, boolean folder) {
		FileElement element = new FileElement();
		element.setFileCompletePath(path);
		element.setFileName(name);
		element.setFolder(folder);
		element.setExists(true);
		return element;
	}

	/** Creates a folder as POST files/upload with isCreateFolder does. */
	private void mkdir(Cloud cloud, User user, MiniCloud miniCloud, String path, String name) throws Exception {
		// The user is passed only for the user's own area; inside a mini cloud, the mini cloud is
		// passed instead and the last flag is true. An empty list is the success result for a
		// folder.
		List<?> result = resourceService.uploadResourceFile(cloud.getCloudId(), cloud.getCloudName(), cloud,
				element(path, name, true), user.getUserName(), false, miniCloud == null ? user : null, miniCloud,
				miniCloud != null);
		assertThat(result).isEmpty();
	}

	/** Uploads a file as POST files/upload does: the bytes wait in the upload folder first. */
	private File upload(Cloud cloud, User user, MiniCloud miniCloud, String path, String name, String content)
			throws Exception {
		// The bytes are written to the cloud's default upload folder under the entry's name before
		// the service is called. The service moves or drops that file, so tests assert afterwards
		// that it no longer exists.
		File temp = new File(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultUploadPath(
				cloud.getCloudName()) + "/" + name);
		temp.getParentFile().mkdirs();
		Files.writeString(temp.toPath(), content);
		FileElement element = element(path, name, false);
		// The checksum is computed over the UTF-8 bytes of the content. Uploading the same content
		// again, under the same name or a new one, produces an equal checksum, which is what the
		// duplicate checks in the second test depend on.
		element.setMd5checksum(DigestUtils.md5Hex(content.getBytes(StandardCharsets.UTF_8)));
		resourceService.uploadResourceFile(cloud.getCloudId(), cloud.getCloudName(), cloud, element,
				user.getUserName(), false, miniCloud == null ? user : null, miniCloud, miniCloud != null);
		return temp;
	}

	private List<MiniCloudFileElement> list(Cloud cloud, User user, String folder, boolean showDeleted) {
		// Offset 0 and null restricted and allowed mini cloud lists mean no mini cloud filtering;
		// only the root listing in the first test passes real lists.
		return resourceService.getChildren(cloud.getCloudId(), cloud.getCloudName(), folder, 0, null, null,
				user.getUserName(), user.getUserId(), showDeleted);
	}

	private List<String> names(Cloud cloud, User user, String folder) {
		// Only names are kept, and deleted entries are never included, which is enough for most
		// structure checks.
		return list(cloud, user, folder, false).stream().map(MiniCloudFileElement::getFileName).toList();
	}

	/** docs/{a.txt, sub/{b.txt}} under the root. */
	private void tree(Cloud cloud, User user) throws Exception {
		// Each folder is created before anything is uploaded into it. The content includes the
		// cloud id, so in cloud 502 a.txt holds "alpha 502".
		mkdir(cloud, user, null, ROOT, "docs");
		upload(cloud, user, null, ROOT + "/docs", "a.txt", "alpha " + cloud.getCloudId());
		mkdir(cloud, user, null, ROOT + "/docs", "sub");
		upload(cloud, user, null, ROOT + "/docs/sub", "b.txt", "beta " + cloud.getCloudId());
	}

	@Test
	void listFolderRootAndMiniCloudRoot() throws Exception {
		// Alice owns the docs tree, bob owns one root file, and carol starts with nothing and
		// belongs to no mini cloud.
		Cloud cloud = cloud(501);
		User alice = user(cloud, "alice", null);
		User bob = user(cloud, "bob", null);
		User carol = user(cloud, "carol", null);
		tree(cloud, alice);
		// Bob's root file must not appear in alice's root listing below, which shows that listings
		// are per user.
		upload(cloud, bob, null, ROOT, "bobs.txt", "bob's own");

		MiniCloudElement team = new MiniCloudElement();
		team.setMiniCloudName("Team");
		// Creating the mini cloud makes the record, uploadMCResourceFile creates its Team folder
		// under the root, and the access mapping then lets bob upload into it with a null user.
		MiniCloud teamCloud = miniCloudAccessControlService.createMiniCloud(501, "alice", cloud.getCloudName(), team);
		resourceService.uploadMCResourceFile(cloud, "alice", element(ROOT, "Team", true), teamCloud);
		miniCloudAccessControlService.createAccessControlMapping(501, List.of("bob"), "Team");
		upload(cloud, bob, teamCloud, ROOT + "/Team", "plan.txt", "team plan");

		assertThat(names(cloud, alice, ROOT + "/docs")).containsExactlyInAnyOrder("a.txt", "sub");
		assertThat(names(cloud, alice, ROOT + "/docs/sub")).containsExactly("b.txt");
		// Alice's root holds her docs folder and the Team folder, but not bob's file, and only
		// Team is flagged as a mini cloud.
		List<MiniCloudFileElement> root = list(cloud, alice, ROOT, false);
		assertThat(root).extracting(MiniCloudFileElement::getFileName).containsExactlyInAnyOrder("docs", "Team");
		assertThat(root).filteredOn(MiniCloudFileElement::isMinicloud).extracting(MiniCloudFileElement::getFileName)
				.containsExactly("Team");
		// the root as GET files/child asks for it: the mini clouds the user may not use are restricted
		upload(cloud, carol, null, ROOT, "c.txt", "carol's own");
		// Restricted starts as every mini cloud in the cloud minus carol's. Carol has none, so
		// Team stays restricted, and with offset -1 her root listing holds only c.txt.
		List<MiniCloudElement> restricted = miniCloudAccessControlService.getAllMiniClouds(501, cloud.getCloudName())
				.getMiniClouds();
		List<MiniCloudElement> carols = miniCloudAccessControlService
				.getAllMiniCloudsForUser(501, cloud.getCloudName(), carol.getUserId()).getMiniClouds();
		restricted.removeAll(carols);
		assertThat(resourceService.getChildren(501, cloud.getCloudName(), ROOT, -1, restricted, carols, "carol",
				carol.getUserId(), false)).extracting(MiniCloudFileElement::getFileName).containsExactly("c.txt");
		// Bob uploaded plan.txt, yet alice sees it, because mini cloud content is listed for
		// everyone who can open it rather than per owner.
		assertThat(names(cloud, alice, ROOT + "/Team")).containsExactly("plan.txt");

		MiniCloudFileElement a = list(cloud, alice, ROOT + "/docs", false).stream()
				.filter(e -> e.getFileName().equals("a.txt")).findFirst().orElseThrow();
		assertThat(a.isFolder()).isFalse();
		assertThat(a.getFileUserOwner()).isEqualTo("alice");
		// The size comes back as the string "1" for the nine-byte content "alpha 501".
		assertThat(a.getSize()).isEqualTo("1");
		// The stored copy lives under the cloud's base folder, then the root, then the entry's
		// fsPath, and the waiting copy in the upload folder is gone.
		assertThat(new File(registry.get(501).getPropertyFileValueZallaviaFolderBasePath(cloud.getCloudName()) + ROOT
				+ "/" + a.getfSPath())).hasContent("alpha 501");
		assertThat(new File(registry.get(501).getPropertyFileValueDefaultUploadPath(cloud.getCloudName()) + "/a.txt"))
				.doesNotExist();

		// both forms of the user's mini clouds: by user id (getChildren) and by name (trash)
		assertThat(miniCloudAccessControlService.getAllMiniCloudsForUser(501, cloud.getCloudName(), bob.getUserId())
				.getMiniClouds()).extracting(MiniCloudElement::getMiniCloudName).containsExactly("Team");
		assertThat(miniCloudAccessControlService.getAllMiniCloudsForUser(501, cloud.getCloudName(), "bob")
				.getMiniClouds()).extracting(MiniCloudElement::getMiniCloudName).containsExactly("Team");
		// Carol was never mapped, so her list is empty. An unknown user name also yields an empty
		// list rather than an error.
		assertThat(miniCloudAccessControlService.getAllMiniCloudsForUser(501, cloud.getCloudName(), "carol")
				.getMiniClouds()).isEmpty();
		assertThat(miniCloudAccessControlService.getAllMiniCloudsForUser(501, cloud.getCloudName(), "nobody")
				.getMiniClouds()).isEmpty();
	}

	@Test
	void uploadAndCreateFolderRecordsAndLookUpFileOrRevision() throws Exception {
		Cloud cloud = cloud(502);
		User alice = user(cloud, "alice", null);
		tree(cloud, alice);

		// the folder check of POST files/upload (411 when it exists)
		assertThat(resourceService.getExistingSyncBackUpImageForFolder(502, "alice", cloud.getCloudName(), "docs",
				ROOT, alice, null)).isNotNull();
		// The folder lookup finds docs under the root but returns null for a.txt, because it
		// matches only folders. The upload endpoint relies on this check to refuse a folder that
		// already exists.
		assertThat(resourceService.getExistingSyncBackUpImageForFolder(502, "alice", cloud.getCloudName(), "a.txt",
				ROOT + "/docs", alice, null)).isNull();

		// The lookup returns the latest revision. For a first upload its status is ADDED and its
		// checksum matches the uploaded text.
		FileRevisionElement a = resourceService.validateResourceFile(502, "alice", cloud.getCloudName(), "a.txt",
				ROOT + "/docs", alice, null);
		assertThat(a.getFileName()).isEqualTo("a.txt");
		assertThat(a.getFileCompletePath()).isEqualTo(ROOT + "/docs");
		assertThat(a.getMd5checksum()).isEqualTo(DigestUtils.md5Hex("alpha 502"));
		assertThat(a.getStatus()).isEqualTo("ADDED");
		// The same entry can be found by its revision id. The three-argument overload returns an
		// element whose backup id equals that revision id.
		FileRevisionElement byId = resourceService.validateResourceFileByRevId(502, "alice",
				a.getRevisionId().toString(), alice, null);
		assertThat(byId.getFileName()).isEqualTo("a.txt");
		assertThat(resourceService.validateResourceFile(502, cloud.getCloudName(), a.getRevisionId().toString())
				.getBackupId()).isEqualTo(a.getRevisionId().toString());
		// An unknown name or a random ObjectId gives null rather than an exception.
		assertThat(resourceService.validateResourceFile(502, "alice", cloud.getCloudName(), "none.txt",
				ROOT + "/docs", alice, null)).isNull();
		assertThat(resourceService.validateResourceFileByRevId(502, "alice", new ObjectId().toString(), alice, null))
				.isNull();

		// the same content again changes nothing and drops the waiting upload
		File again = upload(cloud, alice, null, ROOT + "/docs", "a.txt", "alpha 502");
		// Uploading the same checksum to the same name deletes the waiting file and adds no
		// version, so the count stays at 1.
		assertThat(again).doesNotExist();
		assertThat(syncBackUpImageDAO.getVersions(502, cloud.getCloudName(), "alice", "a.txt", ROOT + "/docs", alice,
				null)).hasSize(1);
		// the same content under another name shares the stored file
		assertThat(upload(cloud, alice, null, ROOT + "/docs", "a-copy.txt", "alpha 502")).doesNotExist();
		// The copy under a new name also consumes its waiting file, and both names are listed.
		assertThat(names(cloud, alice, ROOT + "/docs")).contains("a.txt", "a-copy.txt");
		// a name with / * " : < > is refused with null
		assertThat(resourceService.uploadResourceFile(502, cloud.getCloudName(), cloud, element(ROOT, "x:y", false),
				"alice", false, alice, null, false)).isNull();
	}

	/** The mini cloud fallback of the file lookups finds entries inside a mini cloud, not another user's own. */
	@Test
	void lookupFallsBackOnMiniCloudEntriesOnly() throws Exception {
		Cloud cloud = cloud(514);
		User lena = user(cloud, "lena", null);
		User mark = user(cloud, "mark", null);
		mkdir(cloud, lena, null, ROOT, "ops");
		upload(cloud, lena, null, ROOT + "/ops", "run.log", "lena's log");
		MiniCloudElement team = new MiniCloudElement();
		team.setMiniCloudName("Team");
		MiniCloud mc = miniCloudAccessControlService.createMiniCloud(514, "lena", cloud.getCloudName(), team);
		resourceService.uploadMCResourceFile(cloud, "lena", element(ROOT, "Team", true), mc);
		upload(cloud, lena, mc, ROOT + "/Team", "plan.txt", "team plan");

		// Mark has no run.log of his own, and the mini cloud fallback does not reach lena's
		// private entry, for either the plain lookup or the delete lookup.
		assertThat(resourceService.validateResourceFile(514, "mark", cloud.getCloudName(), "run.log", ROOT + "/ops",
				mark, null)).isNull();
		assertThat(resourceService.validateResourceFileForDelete(514, "mark", cloud.getCloudName(), "run.log",
				ROOT + "/ops", mark, null)).isNull();
		// Mark was never mapped to Team, yet the lookup still finds plan.txt through the mini
		// cloud fallback.
		assertThat(resourceService.validateResourceFile(514, "mark", cloud.getCloudName(), "plan.txt", ROOT + "/Team",
				mark, null).getFileName()).isEqualTo("plan.txt");
	}

	/** Copying onto a name that has versions keeps the policy's number and frees the removed one's space. */
	@Test
	void copyOntoOldNamePrunesVersionsToThePolicy() throws Exception {
		Cloud cloud = cloud(512);
		// The policy keeps at most two versions and allows 10 GB.
		syncPolicy(cloud, "keep2", 2, 10);
		User alice = user(cloud, "alice", "keep2");
		resourceService.isSyncUserStorageLimitReached(512, 0, "alice", cloud.getCloudName());
		// The portal entry of 100 × 1024 bytes is counted as 100 in storage used, the starting
		// figure for the final check.
		FileElement portal = element(ROOT, "p.bin", false);
		portal.setSize(String.valueOf(100 * 1024));
		resourceService.insertSyncEntryForFileUsingPortal(512, cloud.getCloudName(), cloud, portal, "alice", false,
				"Portal", false);
		mkdir(cloud, alice, null, ROOT, "src");
		mkdir(cloud, alice, null, ROOT, "dst");
		// Each round uploads r.txt to src at 2, then 3, then 5 KB, deletes the copy in dst and
		// copies the new one over it. Every copy therefore lands on a name that already has
		// versions.
		for (int kb : new int[] { 2, 3, 5 }) {
			upload(cloud, alice, null, ROOT + "/src", "r.txt", "x".repeat(kb * 1024));
			// The user is read again from the DAO each round, so the delete and copy calls get the
			// stored state rather than the object user() returned.
			User fresh = userDao.getUserByName(512, "alice");
			resourceService.deleteResourceFile(512, cloud.getCloudName(), "r.txt", ROOT + "/dst", "alice", false,
					false, fresh, null, false);
			assertThat(resourceService.copyResourceFile(512, cloud.getCloudName(), cloud,
					element(ROOT + "/src", "r.txt", false), ROOT + "/dst", "alice", false, fresh, fresh, null, null,
					false)).isEmpty();
		}
		List<FileRevisionElement> versions = resourceService.getRevisions(512, "alice", cloud.getCloudName(), "r.txt",
				ROOT + "/dst", cloud.getVersioningEnabled(), false, alice, null);
		// Revisions come newest first, and 5 × 1024 bytes shows as "5.0". The third copy would
		// have made three versions, so the oldest 2 KB one is pruned to meet the policy's limit of
		// two.
		assertThat(versions).extracting(FileRevisionElement::getSize).containsExactly("5.0", "3.0");
		// the 2 KB version went: 100 KB used before, 98 now
		assertThat(userDao.getUserByName(512, "alice").getUserSyncOverView().getStorageUtilized()).isEqualTo(98);
	}

	/** POST files/restore/revision brings an older revision of a portal entry back as the current one. */
	@Test
	void restoreAnOlderRevisionOfAPortalEntry() throws Exception {
		Cloud cloud = cloud(513);
		user(cloud, "alice", null);
		// Two portal inserts at the same path make two revisions: the first is ADDED and the
		// second MODIFIED.
		for (String content : List.of("old", "new")) {
			FileElement file = element(ROOT + "/notes", "n.txt", false);
			file.setMd5checksum(DigestUtils.md5Hex(content));
			file.setSize("2048");
			resourceService.insertSyncEntryForFileUsingPortal(513, cloud.getCloudName(), cloud, file, "alice", false,
					"Portal", false);
		}
		List<FileRevisionElement> revisions = resourceService.getRevisions(513, "alice", cloud.getCloudName(),
				"n.txt", ROOT + "/notes");
		assertThat(revisions).extracting(FileRevisionElement::getStatus).containsExactly("MODIFIED", "ADDED");
		// Revisions are newest first, so index 1 holds the "old" content.
		FileRevisionElement old = revisions.get(1);
		assertThat(old.getMd5checksum()).isEqualTo(DigestUtils.md5Hex("old"));

		// An empty list means the restore succeeded. The consolidated image then carries the old
		// checksum, and the newest revision is marked RESTORED with that checksum.
		assertThat(resourceService.restoreResoruces(513, cloud.getCloudName(), cloud, old, "alice")).isEmpty();
		assertThat(resourceService.getConsolidatedImage(513, "alice", cloud.getCloudName(), "n.txt", ROOT + "/notes")
				.getMD5()).isEqualTo(DigestUtils.md5Hex("old"));
		assertThat(resourceService.getRevisions(513, "alice", cloud.getCloudName(), "n.txt", ROOT + "/notes"))
				.extracting(FileRevisionElement::getStatus, FileRevisionElement::getMd5checksum)
				.first().isEqualTo(tuple("RESTORED", DigestUtils.md5Hex("old")));
		FileRevisionElement folder = new FileRevisionElement();
		folder.setFileCompletePath(ROOT);
		folder.setFileName("notes");
		folder.setFolder(true);
		// Restoring a folder entry returns null instead of an empty list.
		assertThat(resourceService.restoreResoruces(513, cloud.getCloudName(), cloud, folder, "alice")).isNull();
	}

	@Test
	void copyAndMoveFolderWithChildren() throws Exception {
		Cloud cloud = cloud(506);
		User alice = user(cloud, "alice", null);
		tree(cloud, alice);
		mkdir(cloud, alice, null, ROOT, "archive");
		mkdir(cloud, alice, null, ROOT, "moved");

		// Copying a folder takes its whole subtree and leaves the source untouched. Copying again
		// onto the same target name returns null.
		assertThat(resourceService.copyResourceFile(506, cloud.getCloudName(), cloud, element(ROOT, "docs", true),
				ROOT + "/archive", "alice", false, alice, alice, null, null, false)).isNotNull();
		assertThat(names(cloud, alice, ROOT + "/archive")).containsExactly("docs");
		assertThat(names(cloud, alice, ROOT + "/archive/docs")).containsExactlyInAnyOrder("a.txt", "sub");
		assertThat(names(cloud, alice, ROOT + "/archive/docs/sub")).containsExactly("b.txt");
		assertThat(names(cloud, alice, ROOT + "/docs")).containsExactlyInAnyOrder("a.txt", "sub");
		// the copy is there now: a second copy is refused
		assertThat(resourceService.copyResourceFile(506, cloud.getCloudName(), cloud, element(ROOT, "docs", true),
				ROOT + "/archive", "alice", false, alice, alice, null, null, false)).isNull();

		// The move takes the whole subtree as well, and the source folder lists nothing
		// afterwards.
		assertThat(resourceService.moveResourceFile(506, cloud.getCloudName(), cloud, element(ROOT, "docs", true),
				ROOT + "/moved", "alice", false, alice, alice, null, null, false)).isNotNull();
		assertThat(names(cloud, alice, ROOT)).containsExactlyInAnyOrder("archive", "moved");
		assertThat(names(cloud, alice, ROOT + "/moved/docs")).containsExactlyInAnyOrder("a.txt", "sub");
		assertThat(names(cloud, alice, ROOT + "/moved/docs/sub")).containsExactly("b.txt");
		assertThat(names(cloud, alice, ROOT + "/docs")).isEmpty();

		// one file: copy, then move it next to the copy's folder
		assertThat(resourceService.copyResourceFile(506, cloud.getCloudName(), cloud,
				element(ROOT + "/moved/docs", "a.txt", false), ROOT + "/archive", "alice", false, alice, alice, null,
				null, false)).isEmpty();
		// For a single file, copy returns an empty list, while move is only checked for being
		// non-null.
		assertThat(resourceService.moveResourceFile(506, cloud.getCloudName(), cloud,
				element(ROOT + "/moved/docs/sub", "b.txt", false), ROOT + "/moved", "alice", false, alice, alice,
				null, null, false)).isNotNull();
		assertThat(names(cloud, alice, ROOT + "/archive")).containsExactlyInAnyOrder("docs", "a.txt");
		assertThat(names(cloud, alice, ROOT + "/moved")).containsExactlyInAnyOrder("docs", "b.txt");
		assertThat(names(cloud, alice, ROOT + "/moved/docs/sub")).isEmpty();
	}

	/** GET files/operation/validate: the size (MB) and count limits, on the portal-entry store. */
	@Test
	void sizeAndCountChecksRefuseAboveTheLimits() throws Exception {
		Cloud cloud = cloud(507);
		user(cloud, "alice", null);
		// Three files of 1 MB each, so the big folder totals 3 MB in 3 files.
		for (String name : List.of("x.bin", "y.bin", "z.bin")) {
			FileElement file = element(ROOT + "/big", name, false);
			file.setMd5checksum(DigestUtils.md5Hex(name));
			file.setSize(String.valueOf(1024 * 1024));
			resourceService.insertSyncEntryForFileUsingPortal(507, cloud.getCloudName(), cloud, file, "alice", false,
					"Portal", false);
		}
		String file = ROOT + "/big/x.bin";
		// The arguments are a size limit in MB, a count limit, the path and whether it is a
		// folder. For the 1 MB file, limits of 1,0 and 0,0 both pass, but a missing file fails.
		assertThat(resourceService.getvalidateFilesRequests(507, "alice", cloud.getCloudName(), 1, 0, file, false))
				.isTrue();
		assertThat(resourceService.getvalidateFilesRequests(507, "alice", cloud.getCloudName(), 0, 0, file, false))
				.isTrue();
		assertThat(resourceService.getvalidateFilesRequests(507, "alice", cloud.getCloudName(), 1, 0,
				ROOT + "/big/none.bin", false)).isFalse();
		String folder = ROOT + "/big";
		// The folder holds 3 MB in 3 files. Limits of 3,3 pass, while 2,3 fails on size and 3,2
		// fails on count.
		assertThat(resourceService.getvalidateFilesRequests(507, "alice", cloud.getCloudName(), 3, 3, folder, true))
				.isTrue();
		assertThat(resourceService.getvalidateFilesRequests(507, "alice", cloud.getCloudName(), 2, 3, folder, true))
				.isFalse();
		assertThat(resourceService.getvalidateFilesRequests(507, "alice", cloud.getCloudName(), 3, 2, folder, true))
				.isFalse();
	}

	@Test
	void storageLimitCountsTheUsersUploads() throws Exception {
		Cloud cloud = cloud(508);
		// oneGb allows 1 GB, and unlimited uses -1 to mean no cap.
		syncPolicy(cloud, "oneGb", 0, 1);
		syncPolicy(cloud, "unlimited", 0, -1);
		user(cloud, "alice", "oneGb");
		user(cloud, "bob", "unlimited");

		assertThat(resourceService.isSyncUserStorageLimitReached(508, 1024, "alice", cloud.getCloudName())).isFalse();
		assertThat(userDao.getUserByName(508, "alice").getUserSyncOverView().getStorageUtilized()).isZero();
		FileElement file = element(ROOT, "one.bin", false);
		file.setSize(String.valueOf(1024 * 1024));
		resourceService.insertSyncEntryForFileUsingPortal(508, cloud.getCloudName(), cloud, file, "alice", false,
				"Portal", false);
		// Storage used is kept in KB, so the 1 MB file counts as 1024.
		assertThat(userDao.getUserByName(508, "alice").getUserSyncOverView().getStorageUtilized()).isEqualTo(1024);
		// The requested size is in MB. Here 1024 KB is 1 MB, and adding 1023 makes exactly 1024
		// MB, which is 1 GB and not over the limit. Adding 1023.5 goes past it.
		assertThat(resourceService.isSyncUserStorageLimitReached(508, 1023, "alice", cloud.getCloudName())).isFalse();
		assertThat(resourceService.isSyncUserStorageLimitReached(508, 1023.5, "alice", cloud.getCloudName()))
				.isTrue();
		// A -1 policy, no policy and an unknown user all report that no limit is reached.
		assertThat(resourceService.isSyncUserStorageLimitReached(508, 1e9, "bob", cloud.getCloudName())).isFalse();
		// no policy, or no such user: no limit to reach
		user(cloud, "carol", null);
		assertThat(resourceService.isSyncUserStorageLimitReached(508, 1e9, "carol", cloud.getCloudName())).isFalse();
		assertThat(resourceService.isSyncUserStorageLimitReached(508, 1e9, "nobody", cloud.getCloudName())).isFalse();
		assertThat(resourceService.getSyncPolicyForUser(508, "alice").getUserSizeAllowed()).isEqualTo(1);
	}

	@Test
	void sharedWithMeListsTheFilesSharedWithTheUser() throws Exception {
		Cloud cloud = cloud(509);
		user(cloud, "alice", null);
		user(cloud, "bob", null);
		FileElement file = element(ROOT + "/shared", "s.txt", false);
		file.setMd5checksum(DigestUtils.md5Hex("shared"));
		file.setSize("10");
		// The insert returns an id string. The part after the first '-' is parsed as the file's
		// ObjectId, which the share record points to.
		String ids = resourceService.insertSyncEntryForFileUsingPortal(509, cloud.getCloudName(), cloud, file, "bob",
				false, "Portal", false);
		// no code writes the share records, so the test stores the one sharing s.txt with alice
		UsersSharedFile share = new UsersSharedFile();
		share.setUserName("alice");
		share.setSharedFileId(new ObjectId(ids.substring(ids.indexOf('-') + 1)));
		// The share collection name carries the cloud id, like the policy collection.
		mongoTemplate.save(share, "usersSharedFile_509");

		List<SharedFileImageElement> shared = resourceService.getAllFilesSharedWithMe(509, cloud.getCloudName(),
				"alice");
		assertThat(shared).extracting(SharedFileImageElement::getDevicePath, SharedFileImageElement::getFileName)
				.containsExactly(tuple(ROOT + "/shared", "s.txt"));
		// Alice sees the file with its device path and a stored path. Bob owns the file but has no
		// share record, so his list is empty, and an unknown user raises BaseException.
		assertThat(shared.get(0).getFileSysPath()).isNotBlank();
		assertThat(resourceService.getAllFilesSharedWithMe(509, cloud.getCloudName(), "bob")).isEmpty();
		assertThatThrownBy(() -> resourceService.getAllFilesSharedWithMe(509, cloud.getCloudName(), "nobody"))
				.isInstanceOf(BaseException.class);
	}

	@Test
	void syncOverviewCountersAddUpAndFeedTheRootDetails() {
		// The counters add up across calls: 100+50=150 uploaded, 10+5=15 downloaded size, 1+0=1
		// shared and 2+1=3 files downloaded. Both calls land in a single daily record.
		resourceService.saveSyncOverview(510, 100, 10, 1, 2);
		resourceService.saveSyncOverview(510, 50, 5, 0, 1);
		SyncOverView overview = fileRevisionDao.getSyncOverview(510);
		assertThat(overview.getTotalSizeUploaded()).isEqualTo(150);
		assertThat(overview.getTotalSizeDownloaded()).isEqualTo(15);
		assertThat(overview.getTotalFilesShared()).isEqualTo(1);
		assertThat(overview.getTotalFilesDownloaded()).isEqualTo(3);
		assertThat(mongoTemplate.count(new Query(),
				"dailySyncOverView_510")).isEqualTo(1);
		// The root directory details report the uploaded total of 150 as space used.
		assertThat(directoryService.getCloudParentDirectoryDetails(510, "res510", cloud(510), new String[] { "home" })
				.getSpaceUsed()).isEqualTo("150");
	}
}
