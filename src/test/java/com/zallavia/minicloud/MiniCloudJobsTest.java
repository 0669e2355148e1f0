/*
 * Exercises the mini cloud jobs against the Spring context of IntegrationTestBase by calling the
 * access-control, user-management and sync services directly, and reaches two private controller
 * methods through reflection. Each test seeds its own cloud with a distinct id, from 720 to 727,
 * so their records stay apart. The helpers build an unsaved Cloud and save users through UserDao.
 * The create helper makes a mini cloud in two steps: it writes the record first, then the mini
 * cloud's folder under the root folder, because the folder upload needs the created MiniCloud.
 * Results are read back through the DAOs, the mail outbox directory and an exported workbook.
 */
package com.zallavia.minicloud;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.IntegrationTestBase;
import com.zallavia.bluvault.sync.controller.MinicloudController;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudElementList;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;

/**
 * The mini cloud jobs (MC1-MC9) of 001, through the services MinicloudController calls behind its
 * licence check.
 */
class MiniCloudJobsTest extends IntegrationTestBase {

	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;
	@Autowired
	private UserManagementService userManagementService;
	@Autowired
	private ResourceSyncService resourceSyncService;
	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;
	@Autowired
	private UserDao userDao;
	@Autowired
	private MinicloudController minicloudController;
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private CloudConfigRegistry registry;
	/**
	 * The application writes each outgoing mail as a JSON file into this directory. The ownership
	 * mail test reads the files back and filters them by cloudId, because mails from other clouds
	 * can be there too.
	 */
	@Value("${mail.outbox.dir}")
	private Path outbox;

	/**
	 * Builds the Cloud in memory only and saves nothing. The name is derived from the id, so
	 * cloud(720) is named mc720.
	 */
	private static Cloud cloud(int cloudId) {
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName("mc" + cloudId);
		return cloud;
	}

	private User user(Cloud cloud, String name, boolean admin) {
		User user = new User();
		user.setUserName(name);
		user.setEmailId(name + "@example.com");
		user.setAdmin(admin);
		user.setActive(true);
		userDao.saveUser(cloud.getCloudId(), cloud.getCloudName(), user);
		return user;
	}

	/** As MC1 does: the mini cloud, then its folder under "ZallaVia". */
	private MiniCloud create(Cloud cloud, String admin, String name, String owner) throws Exception {
		MiniCloudElement element = new MiniCloudElement();
		element.setMiniCloudName(name);
		element.setOwner(owner);
		element.setCreationTimeStamp(System.currentTimeMillis());
		// createMiniCloud returns null when it refuses a request. The first test expects a refusal
		// for a name that differs from an existing one only in case, for an owner who is not a
		// user, and for a blank name.
		MiniCloud created = miniCloudAccessControlService.createMiniCloud(cloud.getCloudId(), admin,
				cloud.getCloudName(), element);
		// Only a created mini cloud gets a folder, so a refused create returns null without
		// writing any sync record.
		if (created != null) {
			FileElement folder = new FileElement();
			folder.setExists(true);
			folder.setFileCompletePath("ZallaVia");
			folder.setFileName(name);
			folder.setFolder(true);
			folder.setLastModifiedTimestamp(System.currentTimeMillis());
			// The folder is a FileElement at the root path, named after the mini cloud. Exactly
			// one search index entry is expected back for that single folder.
			List<SearchIndex> indexes = resourceSyncService.uploadMCResourceFile(cloud, admin, folder, created);
			assertThat(indexes).hasSize(1);
		}
		return created;
	}

	/**
	 * Maps the users who have access to a mini cloud to their names and sorts them, so assertions
	 * can use containsExactly whatever order the records come back in.
	 */
	private List<String> users(Cloud cloud, String miniCloudName) {
		return miniCloudAccessControlService.getAllUserForMiniCloud(cloud.getCloudId(), cloud.getCloudName(),
				miniCloudName).stream().map(User::getUserName).sorted().toList();
	}

	/**
	 * Sorted mini cloud names, for the same reason as users().
	 */
	private static List<String> names(MiniCloudElementList list) {
		return list.getMiniClouds().stream().map(MiniCloudElement::getMiniCloudName).sorted().toList();
	}

	@Test
	void createdMiniCloudHasItsFolderAndOwnerAccess() throws Exception {
		Cloud cloud = cloud(720);
		user(cloud, "admin", true);
		user(cloud, "alice", false);
		MiniCloud finance = create(cloud, "admin", "Finance", "alice");
		assertThat(finance.getOwner()).isEqualTo("alice");
		assertThat(finance.isAllowUpload()).isTrue();
		// The mini cloud was created as Finance but is looked up as lower-case finance. The access
		// list is expected to match the name without regard to case, and right after creation it
		// holds only the owner.
		assertThat(users(cloud, "finance")).containsExactly("alice");
		// The folder query at the root, with Finance as the only child name, must return one entry
		// that is flagged both as a folder and as a mini cloud.
		List<BackUpImage> folders = syncBackUpImageDAO.getLatestChildrenByFolderForMC(720, cloud.getCloudName(),
				"ZallaVia", List.of("Finance"), List.of(), 0);
		assertThat(folders).singleElement().satisfies(folder -> {
			assertThat(folder.isFolder()).isTrue();
			assertThat(folder.isMiniCloud()).isTrue();
		});

		// FINANCE differs from Finance only in case, so it is refused. A non-user owner and a
		// blank name are refused as well, all by returning null.
		assertThat(create(cloud, "admin", "FINANCE", null)).isNull();
		assertThat(create(cloud, "admin", "Ops", "nobody")).isNull();
		assertThat(create(cloud, "admin", " ", null)).isNull();
		// When no owner is given, the admin who creates the mini cloud becomes its owner.
		assertThat(create(cloud, "admin", "Ops", null).getOwner()).isEqualTo("admin");
	}

	@Test
	void deletedMiniCloudLosesItsFolderAndAccess() throws Exception {
		Cloud cloud = cloud(726);
		User admin = user(cloud, "admin", true);
		MiniCloud oldCloud = create(cloud, "admin", "Old", "admin");
		MiniCloud kept = create(cloud, "admin", "Kept", "admin");
		// equal content in both mini clouds is stored once
		String keptFile = registry.get(726).getPropertyFileValueZallaviaFolderBasePath(cloud.getCloudName())
				+ "ZallaVia/" + upload(cloud, admin, kept, "b.txt").getfSPath();
		// Uploaded after b.txt with the same content, so Old's record refers to content that Kept
		// already holds. The file check at the end shows that deleting Old permanently left that
		// shared content in place.
		upload(cloud, admin, oldCloud, "a.txt");
		MiniCloudElement old = new MiniCloudElement();
		old.setMiniCloudName("Old");
		// The element carries only the name, and the last argument is an empty string. The test
		// accepts any non-null result as success.
		assertThat(resourceSyncService.deleteMiniCloudPermanently(726, cloud.getCloudName(), old, "")).isNotNull();
		assertThat(names(miniCloudAccessControlService.getAllMiniClouds(726, cloud.getCloudName())))
				.containsExactly("Kept");
		assertThat(users(cloud, "Old")).isEmpty();
		// Asked for both names, the folder query returns only Kept. Old's folder entry is gone
		// along with its record and its access mappings.
		assertThat(syncBackUpImageDAO.getLatestChildrenByFolderForMC(726, cloud.getCloudName(), "ZallaVia",
				List.of("Old", "Kept"), List.of(), 0)).extracting(BackUpImage::getFileName).containsExactly("Kept");
		assertThat(new File(keptFile)).hasContent("same content");
	}

	/** Uploads a file into the mini cloud's folder as POST files/upload does. */
	private BackUpImage upload(Cloud cloud, User user, MiniCloud miniCloud, String name) throws Exception {
		// Writes the content into the cloud's default upload folder under the file's own name,
		// where uploadResourceFile picks it up. The MD5 set below must be computed from that same
		// content.
		File temp = new File(registry.get(cloud.getCloudId()).getPropertyFileValueDefaultUploadPath(
				cloud.getCloudName()) + "/" + name);
		temp.getParentFile().mkdirs();
		Files.writeString(temp.toPath(), "same content");
		FileElement element = new FileElement();
		element.setFileCompletePath("ZallaVia/" + miniCloud.getMiniCloudName());
		element.setFileName(name);
		element.setExists(true);
		element.setMd5checksum(DigestUtils.md5Hex("same content"));
		// Passes the mini cloud object and true, which is the mini cloud form of the upload. The
		// record is then read back by device path with an empty user, so the caller can use its
		// fSPath to find the stored content.
		resourceSyncService.uploadResourceFile(cloud.getCloudId(), cloud.getCloudName(), cloud, element,
				user.getUserName(), false, null, miniCloud, true);
		return syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePath(cloud.getCloudId(), "",
				cloud.getCloudName(), element.getFileCompletePath(), name, null, miniCloud);
	}

	@Test
	void updateChangesTheOwnerAndKeepsTheFormerOwnersAccess() throws Exception {
		Cloud cloud = cloud(721);
		user(cloud, "admin", true);
		user(cloud, "alice", false);
		user(cloud, "bob", false);
		MiniCloud team = create(cloud, "admin", "Team", "alice");
		MiniCloudElement update = new MiniCloudElement();
		// The update names the mini cloud by id only; its name is left unset.
		update.setId(team.getId().toString());
		update.setOwner("bob");
		miniCloudAccessControlService.updateMiniCloud(721, update, "admin");
		assertThat(miniCloudAccessControlService.getMiniCloudByName(721, "team").getOwner()).isEqualTo("bob");
		// The former owner alice keeps her access while bob gains it, so the list holds both.
		assertThat(users(cloud, "Team")).containsExactly("alice", "bob");

		// The same element is reused with an unknown owner and must throw BaseException. An
		// element that has no id and names a mini cloud that does not exist must throw as well.
		update.setOwner("nobody");
		assertThatThrownBy(() -> miniCloudAccessControlService.updateMiniCloud(721, update, "admin"))
				.isInstanceOf(BaseException.class);
		MiniCloudElement missing = new MiniCloudElement();
		missing.setMiniCloudName("Nope");
		assertThatThrownBy(() -> miniCloudAccessControlService.updateMiniCloud(721, missing, "admin"))
				.isInstanceOf(BaseException.class);
	}

	@Test
	void miniCloudsAreListedPerCloudAndPerUserWithAccessChecks() throws Exception {
		Cloud cloud = cloud(722);
		user(cloud, "admin", true);
		User alice = user(cloud, "alice", false);
		User bob = user(cloud, "bob", false);
		create(cloud, "admin", "Team", "alice");
		create(cloud, "admin", "Board", "admin");

		assertThat(names(miniCloudAccessControlService.getAllMiniClouds(722, cloud.getCloudName())))
				.containsExactly("Board", "Team");
		// BOARD in capitals still finds Board. An unknown name returns null instead of throwing.
		assertThat(miniCloudAccessControlService.getMiniCloudByName(722, "BOARD").getOwner()).isEqualTo("admin");
		assertThat(miniCloudAccessControlService.getMiniCloudByName(722, "Nope")).isNull();
		// alice sees only Team, the mini cloud she owns, and not Board.
		assertThat(names(userManagementService.getUserInfo(722, cloud.getCloudName(), "alice").getMiniCloudElementList()))
				.containsExactly("Team");
		// For an unknown user, getUserInfo throws EmptyResultDataAccessException instead of
		// returning null.
		assertThatThrownBy(() -> userManagementService.getUserInfo(722, cloud.getCloudName(), "nobody"))
				.isInstanceOf(EmptyResultDataAccessException.class);

		// Access is granted to a member whatever the case of the name. It is refused to a user who
		// is not a member of an existing mini cloud. It is granted for a name that is no mini
		// cloud at all, such as docs.
		assertThat(miniCloudAccessControlService.validateMiniCloudOperationAccessForUser(722, "", alice, "team")).isTrue();
		assertThat(miniCloudAccessControlService.validateMiniCloudOperationAccessForUser(722, "", bob, "Team")).isFalse();
		assertThat(miniCloudAccessControlService.validateMiniCloudOperationAccessForUser(722, "", bob, "docs")).isTrue();
	}

	@Test
	void ownershipChangeMailsTheNewAndFormerOwnerAndTheAdmins() throws Exception {
		Cloud cloud = cloud(723);
		User admin = user(cloud, "admin", true);
		user(cloud, "admin2", true);
		user(cloud, "alice", false);
		user(cloud, "bob", false);
		create(cloud, "admin", "Team", "alice");

		// Both users are loaded before the ownership change, so each can be passed below as the
		// user a mail is about.
		User former = userManagementService.getUserDetails(723, "", "alice");
		User next = userManagementService.getUserDetails(723, "", "bob");
		// Takes the new owner and the mini cloud name. An unknown new owner throws BaseException,
		// as checked next.
		miniCloudAccessControlService.updateOwnershipForMC(723, "bob", "Team");
		assertThat(miniCloudAccessControlService.getMiniCloudByName(723, "Team").getOwner()).isEqualTo("bob");
		assertThatThrownBy(() -> miniCloudAccessControlService.updateOwnershipForMC(723, "nobody", "Team"))
				.isInstanceOf(BaseException.class);

		// sendEmailForMCOwnerShip is private, so ReflectionTestUtils calls it. The arguments are
		// the cloud, the mini cloud name, the sending admin, the user the mail concerns and the
		// template name.
		ReflectionTestUtils.invokeMethod(minicloudController, "sendEmailForMCOwnerShip", cloud, "Team", admin, next,
				"mc-change-ownership");
		ReflectionTestUtils.invokeMethod(minicloudController, "sendEmailForMCOwnerShip", cloud, "Team", admin, former,
				"mc-revoke-ownership");
		ObjectMapper mapper = new ObjectMapper();
		List<JsonNode> mails;
		// Files.list keeps a directory handle open, so it is closed through try-with-resources.
		// Only the mails for cloud 723 are kept.
		try (Stream<Path> files = Files.list(outbox)) {
			mails = files.map(file -> read(mapper, file)).filter(mail -> mail.path("cloudId").asInt() == 723).toList();
		}
		assertThat(mails).extracting(mail -> mail.path("template").asText())
				.containsExactlyInAnyOrder("mc-change-ownership", "mc-revoke-ownership");
		// Each mail goes to the user it concerns plus both admins: bob for the change and alice
		// for the revocation. Each carries the mini cloud name in its properties.
		for (JsonNode mail : mails) {
			String about = mail.path("template").asText().equals("mc-change-ownership") ? "bob" : "alice";
			assertThat(mail.path("recipients").findValuesAsText("userName")).containsExactlyInAnyOrder(about, "admin",
					"admin2");
			assertThat(mail.path("properties").path("mcName").asText()).isEqualTo("Team");
		}
	}

	/** The ownership change's sign-in: an admin's token names the new owner; a user's names only itself. */
	@Test
	void adminTokenMayNameTheNewOwnerAndAUsersTokenOnlyItself() {
		Cloud cloud = cloud(727);
		for (User user : List.of(user(cloud, "admin", true), user(cloud, "alice", false))) {
			AuthorizationTokens token = new AuthorizationTokens();
			token.setToken("tok-" + user.getUserName());
			token.setUser(user);
			// Each token is saved straight into the cloud's own collection,
			// authorizationTokens_727, and bound to its user.
			mongoTemplate.save(token, "authorizationTokens_727");
		}
		User signedIn = new User();
		// Six-argument form: the admin's token, naming bob, passes. signedIn is filled with the
		// token's own user, admin, not with bob.
		assertThat((Boolean) ReflectionTestUtils.invokeMethod(minicloudController, "performAuthorization", 727,
				"mc727", "tok-admin", signedIn, new MockHttpServletResponse(), "bob")).isTrue();
		assertThat(signedIn.getUserName()).isEqualTo("admin");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		// alice's token naming bob is refused, and the response is set to 401.
		assertThat((Boolean) ReflectionTestUtils.invokeMethod(minicloudController, "performAuthorization", 727,
				"mc727", "tok-alice", new User(), refused, "bob")).isFalse();
		assertThat(refused.getStatus()).isEqualTo(401);
		// the five-argument form (isBkpRunning, backup/info) still refuses an admin's token naming another user
		assertThat((Boolean) ReflectionTestUtils.invokeMethod(minicloudController, "performAuthorization", 727,
				"mc727", "tok-admin", new MockHttpServletResponse(), "bob")).isFalse();
	}

	/**
	 * Wraps the checked IOException in UncheckedIOException so the method can be used inside the
	 * stream's map lambda.
	 */
	private static JsonNode read(ObjectMapper mapper, Path file) {
		try {
			return mapper.readTree(file.toFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	void assigningUsersSetsExactlyThemAndTheOwner() throws Exception {
		Cloud cloud = cloud(724);
		user(cloud, "admin", true);
		user(cloud, "alice", false);
		user(cloud, "bob", false);
		user(cloud, "carol", false);
		MiniCloud team = create(cloud, "admin", "Team", "alice");

		// ghost is not a user and is skipped. The owner alice has access without being named in
		// the mapping.
		miniCloudAccessControlService.createAccessControlMapping(724, List.of("bob", "carol", "ghost"), "Team");
		assertThat(users(cloud, "Team")).containsExactly("alice", "bob", "carol");
		// A new mapping replaces the earlier set instead of adding to it: bob drops out, while
		// carol and the owner stay.
		miniCloudAccessControlService.createAccessControlMapping(724, List.of("carol"), "Team");
		assertThat(users(cloud, "Team")).containsExactly("alice", "carol");
		// deleteUserAccessForMinicloud removes every mapping, the owner's included, so the list
		// stays empty until access is mapped again.
		miniCloudAccessControlService.deleteUserAccessForMinicloud(724, team.getId());
		assertThat(users(cloud, "Team")).isEmpty();
		miniCloudAccessControlService.createAccessControlMapping(724, List.of("alice"), "Team");
		assertThat(users(cloud, "Team")).containsExactly("alice");
		// An unknown mini cloud gives an empty list, not an exception.
		assertThat(users(cloud, "Nope")).isEmpty();
	}

	@Test
	void excelExportListsEachMiniCloudWithOwnerAndUsers() throws Exception {
		Cloud cloud = cloud(725);
		user(cloud, "admin", true);
		user(cloud, "alice", false);
		user(cloud, "bob", false);
		create(cloud, "admin", "Team", "alice");
		create(cloud, "admin", "Board", "admin");
		miniCloudAccessControlService.createAccessControlMapping(725, List.of("bob"), "Team");

		MockHttpServletResponse response = new MockHttpServletResponse();
		assertThat(miniCloudAccessControlService.createExcelForMiniClouds(725,
				miniCloudAccessControlService.getAllMiniClouds(725, cloud.getCloudName()), cloud, response)).isTrue();
		// The export writes a binary workbook in the older Excel format into the response and
		// names the file after the cloud.
		assertThat(response.getContentType()).isEqualTo("application/vnd.ms-excel");
		assertThat(response.getHeader("Content-Disposition")).contains("mc725_MiniClouds.xls");
		try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
			HSSFSheet sheet = workbook.getSheetAt(0);
			// getLastRowNum is zero-based, so 2 means one header row plus one row for each of the
			// two mini clouds.
			assertThat(sheet.getLastRowNum()).isEqualTo(2);
			assertThat(sheet.getRow(0).getCell(0).getStringCellValue()).isEqualTo("Mini Cloud Name");
			// The row order is not fixed, so the expected values are chosen from the name in
			// column 0. Column 1 holds the owner, column 3 the users joined by a comma and a
			// space, and column 2 need only be non-empty.
			for (int row = 1; row <= 2; row++) {
				String name = sheet.getRow(row).getCell(0).getStringCellValue();
				assertThat(sheet.getRow(row).getCell(1).getStringCellValue())
						.isEqualTo(name.equals("Team") ? "alice" : "admin");
				assertThat(sheet.getRow(row).getCell(3).getStringCellValue())
						.isEqualTo(name.equals("Team") ? "alice, bob" : "admin");
				assertThat(sheet.getRow(row).getCell(2).getStringCellValue()).isNotEmpty();
			}
		}
		// A null list makes the export return false.
		assertThat(miniCloudAccessControlService.createExcelForMiniClouds(725, null, cloud,
				new MockHttpServletResponse())).isFalse();
	}
}
