/*
 * Drives the audit history, unusual activity and push notification services directly, checking
 * paging, filters, counts, alert actions, cleanup by time, XLS exports and how posted login fields
 * are stored. Each test uses its own cloud id, and records go to collections suffixed with that
 * id, so tests sharing the one database see none of each other's data. The helpers write fixtures
 * through the same services and DAO the application uses; alerts reads the stored documents
 * straight from MongoTemplate to check their raw state.
 */
package com.zallavia.ah;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.FileSystemUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.IntegrationTestBase;
import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.ah.service.PushNotificationService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.AuditHistoryElement;
import com.zallavia.paracloud.element.PushNotificationElement;
import com.zallavia.paracloud.element.UnusualDataActivityHistoryElement;
import com.zallavia.paracloud.element.response.AuditHistoryResponse;
import com.zallavia.paracloud.element.response.UDAuditHistoryResponse;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.LoginStatistic;
import com.zallavia.pcbd.domain.ShareStatistic;
import com.zallavia.pcbd.domain.UnusualDataActivityHistory;

/** The activity and audit history jobs (002_ah), through the services the endpoints call. */
class AuditHistoryJobsTest extends IntegrationTestBase {

	/**
	 * Numeric upload action type shared by the audit helper and the notification saves.
	 */
	private static final int FILE_UPLOAD = PCActionTypes.FILE_UPLOAD.getActionTypeValue();

	@Autowired
	private AuditHistoryService auditHistoryService;
	@Autowired
	private PushNotificationService pushNotificationService;
	@Autowired
	private DeviceDao deviceDao;
	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * The service takes the object before the device, so the call passes them in a different order
	 * than the helper's parameters.
	 */
	private void audit(int cloudId, String user, String device, String object, long time) {
		auditHistoryService.saveStatisticToDatabase(cloudId, "acme", "uploaded", user, object, device, time,
				FILE_UPLOAD);
	}

	@Test
	void activityPageFiltersByUserAndDeviceNewestFirst() {
		// Five entries at rising times: three match alice on laptop, four match alice, four match
		// laptop, five match no filter.
		int cloudId = 101;
		audit(cloudId, "alice", "laptop", "a.txt", 1000);
		audit(cloudId, "alice", "laptop", "b.txt", 2000);
		audit(cloudId, "alice", "laptop", "c.txt", 3000);
		audit(cloudId, "alice", "phone", "d.txt", 4000);
		audit(cloudId, "bob", "laptop", "e.txt", 5000);

		AuditHistoryResponse page = new AuditHistoryResponse();
		// The third and fourth arguments are page number and page size: newest first, page 0 of
		// size 2 gives c.txt and b.txt.
		List<AuditHistoryElement> first = auditHistoryService.getAllAuditHistory(cloudId, "acme", 0, 2, "alice",
				"laptop", page);
		assertThat(first).extracting(AuditHistoryElement::getActionOnObject).containsExactly("c.txt", "b.txt");
		List<AuditHistoryElement> second = auditHistoryService.getAllAuditHistory(cloudId, "acme", 1, 2, "alice",
				"laptop", new AuditHistoryResponse());
		// Page 1 of size 2 skips the first two of the three matches, leaving only a.txt.
		assertThat(second).extracting(AuditHistoryElement::getActionOnObject).containsExactly("a.txt");
		assertThat(auditHistoryService.getAllAuditHistoryTotalCount(cloudId, "acme", "alice", "laptop")).isEqualTo(3);
		// A null filter is left out: alice alone matches a.txt to d.txt, laptop alone matches a,
		// b, c and e.
		assertThat(auditHistoryService.getAllAuditHistoryTotalCount(cloudId, "acme", "alice", null)).isEqualTo(4);
		assertThat(auditHistoryService.getAllAuditHistoryTotalCount(cloudId, "acme", null, "laptop")).isEqualTo(4);
		assertThat(auditHistoryService.getAllAuditHistoryTotalCount(cloudId, "acme", null, null)).isEqualTo(5);
		assertThat(auditHistoryService.getAllAuditHistory(cloudId, "acme", 0, 10, null, null,
				new AuditHistoryResponse())).hasSize(5);
		// A cloud id with nothing saved counts zero.
		assertThat(auditHistoryService.getAllAuditHistoryTotalCount(199, "acme", null, null)).isZero();
	}

	@Test
	void miniCloudActivityPageListsOnlyThatMiniCloud() {
		int cloudId = 102;
		// Saved with the mini cloud flag and name "_mc_finance"; the listing asks for "finance"
		// and gets the object text extended with that name.
		auditHistoryService.saveStatisticToDatabase(cloudId, "acme", "uploaded", "alice", "plan.doc", "laptop",
				System.currentTimeMillis(), FILE_UPLOAD, true, "_mc_finance");
		auditHistoryService.saveStatisticToDatabase(cloudId, "acme", "uploaded", "alice", "pic.jpg", "laptop",
				System.currentTimeMillis(), FILE_UPLOAD, true, "_mc_design");
		audit(cloudId, "alice", "laptop", "private.txt", System.currentTimeMillis());

		List<AuditHistoryElement> finance = auditHistoryService.getAllMCAuditHistory(cloudId, "acme", 0, 10,
				List.of("finance"), null, null, new AuditHistoryResponse());
		assertThat(finance).extracting(AuditHistoryElement::getActionOnObject)
				.containsExactly("plan.doc inside minicloud finance");
		assertThat(auditHistoryService.getAllMCAuditHistoryTotalCount(cloudId, List.of("finance"), null, null))
				.isEqualTo(1);
		// An empty mini cloud list counts both mini cloud entries but not the plain private.txt
		// one: 2, not 3.
		assertThat(auditHistoryService.getAllMCAuditHistoryTotalCount(cloudId, List.of(), null, null)).isEqualTo(2);
	}

	@Test
	void failedSyncUploadsPageListsOnlyFailures() {
		int cloudId = 103;
		int failed = PCActionTypes.FILE_UPLOAD_FAILED.getActionTypeValue();
		auditHistoryService.saveStatisticToDatabaseForSyncFailedFiles(cloudId, "acme", "upload failed", "alice",
				"big.iso", "laptop", 1000, "/docs", failed, "quota");
		audit(cloudId, "alice", "laptop", "ok.txt", 2000);

		List<AuditHistoryElement> page = auditHistoryService.getAuditHistoryForSyncFailedFiles(cloudId, "acme", 0, 10,
				"alice", "laptop", new AuditHistoryResponse());
		// The object shown joins folder and file name with "/", and the last saved argument comes
		// back as additional info.
		assertThat(page).extracting(AuditHistoryElement::getActionOnObject).containsExactly("/docs/big.iso");
		assertThat(page.get(0).getAdditionalInfo()).isEqualTo("quota");
		assertThat(auditHistoryService.getAuditHistoryTotalCountForSyncFailedFiles(cloudId, "acme", "alice", null))
				.isEqualTo(1);
	}

	/**
	 * Saves through the same DAO call used for updates and returns the same object, so a test can
	 * change it and save again.
	 */
	private Device device(int cloudId, String uuid, String name, String user) {
		Device device = new Device();
		device.setDeviceUUID(uuid);
		device.setDeviceName(name);
		device.setUserName(user);
		deviceDao.updateDevice(cloudId, device);
		return device;
	}

	private void alert(int cloudId, String user, String deviceName, String uuid, long time) {
		// Alerts differ only in user, device name, UUID and time; every other argument is fixed.
		auditHistoryService.saveUnusualStatisticToDatabase(cloudId, "acme", "ransomware", 5, user, deviceName,
				"Endpoint", time, PCActionTypes.UNUSUAL_ACTIVITY.getActionTypeValue(), "100", time - 10, uuid, "WINDOWS",
				true, "batch-1", true, false, false, 0, 0, false, 0);
	}

	private List<UnusualDataActivityHistory> alerts(int cloudId) {
		// Reads the stored alerts directly, so checks see their raw active flags and timestamps.
		return mongoTemplate.findAll(UnusualDataActivityHistory.class, "unusualDataActivityHistory_" + cloudId);
	}

	@Test
	void unusualActivityListCountsByDeviceAndUserAndShowsQuarantine() {
		int cloudId = 104;
		Device laptop = device(cloudId, "uuid-1", "laptop", "alice");
		// The laptop is quarantined before its alerts exist; the list must still report that flag
		// on each of them.
		laptop.setQuarantineDevice(true);
		deviceDao.updateDevice(cloudId, laptop);
		device(cloudId, "uuid-2", "phone", "alice");
		alert(cloudId, "alice", "laptop", "uuid-1", 1000);
		alert(cloudId, "alice", "laptop", "uuid-1", 2000);
		alert(cloudId, "alice", "phone", "uuid-2", 3000);
		assertThat(alerts(cloudId)).hasSize(3);

		List<UnusualDataActivityHistoryElement> list = auditHistoryService.getAllUnusualActivitiesForDevice(cloudId,
				"acme", 0, 10, "alice", "laptop", new UDAuditHistoryResponse(), true, false, false);
		assertThat(list).hasSize(2).allMatch(UnusualDataActivityHistoryElement::isDevicequarantined);
		// Counting by device name and user gives 2 for the laptop and 1 for the phone.
		assertThat(auditHistoryService.getUnusualActivityCount(cloudId, "acme", "laptop", "alice", false, false, false))
				.isEqualTo(2);
		assertThat(auditHistoryService.getUnusualActivityCount(cloudId, "acme", "phone", "alice", true, false, false))
				.isEqualTo(1);
	}

	@Test
	void alertActionsResolveQuarantineAndQueueLogPullOnce() {
		int cloudId = 105;
		device(cloudId, "uuid-1", "laptop", "alice");
		alert(cloudId, "alice", "laptop", "uuid-1", 1000);
		alert(cloudId, "alice", "laptop", "uuid-1", 2000);
		String id = alerts(cloudId).get(0).getId().toString();
		MockHttpServletResponse response = new MockHttpServletResponse();

		// "ignore" deactivates just the alert with this id, leaving one of two active; "activate"
		// brings it back to two.
		auditHistoryService.updateUnusualActivityaction(id, "ignore", cloudId, "acme", response, "admin", "uuid-1");
		assertThat(alerts(cloudId)).filteredOn(UnusualDataActivityHistory::isActive).hasSize(1);
		auditHistoryService.updateUnusualActivityaction(id, "activate", cloudId, "acme", response, "admin", "uuid-1");
		assertThat(alerts(cloudId)).filteredOn(UnusualDataActivityHistory::isActive).hasSize(2);

		auditHistoryService.updateUnusualActivityaction(id, "disableDevice", cloudId, "acme", response, "admin",
				"uuid-1");
		// The device actions find it by UUID, setting and then clearing its quarantine flag.
		assertThat(deviceDao.getDeviceInfoByUUID(cloudId, "acme", "uuid-1").isQuarantineDevice()).isTrue();
		auditHistoryService.updateUnusualActivityaction(id, "enableDevice", cloudId, "acme", response, "admin",
				"uuid-1");
		assertThat(deviceDao.getDeviceInfoByUUID(cloudId, "acme", "uuid-1").isQuarantineDevice()).isFalse();

		auditHistoryService.updateUnusualActivityaction(id, "getLogs", cloudId, "acme", response, "admin", "uuid-1");
		// Two log requests still leave a single PULL_HISTORICAL_LOGS entry next to one
		// BACKUPPOLICY_REFRESH, so the repeat queues nothing new.
		auditHistoryService.updateUnusualActivityaction(id, "getLogs", cloudId, "acme", response, "admin", "uuid-1");
		assertThat(mongoTemplate.findAll(EventHub.class, "eventHub_" + cloudId)).extracting(EventHub::getAction)
				.containsExactlyInAnyOrder("PULL_HISTORICAL_LOGS", "BACKUPPOLICY_REFRESH");

		auditHistoryService.updateUnusualActivityaction(id, "ignoreall", cloudId, "acme", response, "admin", "uuid-1");
		assertThat(alerts(cloudId)).noneMatch(UnusualDataActivityHistory::isActive);
		// Each of the seven actions by admin is audited under that user: ignore, activate,
		// disableDevice, enableDevice, two getLogs, ignoreall.
		assertThat(auditHistoryService.getAllAuditHistoryTotalCount(cloudId, "acme", "admin", null)).isEqualTo(7);
	}

	@Test
	void loginShareAuditEventsAndNotificationsAreRecorded() {
		int cloudId = 106;
		LoginStatistic login = new LoginStatistic();
		login.setTimestamp(1234L);
		auditHistoryService.saveLoginStatistic(cloudId, "acme", login);
		ShareStatistic share = new ShareStatistic();
		share.setTimestamp(5678L);
		auditHistoryService.saveShareStatistic(cloudId, "acme", share);
		assertThat(mongoTemplate.findAll(LoginStatistic.class, "loginStatistic_" + cloudId)).hasSize(1);
		assertThat(mongoTemplate.findAll(ShareStatistic.class, "shareStatistic_" + cloudId)).hasSize(1);

		pushNotificationService.saveNotificationToDatabase(cloudId, "alice", FILE_UPLOAD, "/docs/a.txt");
		// The identical notification saved twice appears once in alice's list; bob, who has none,
		// gets an empty list.
		pushNotificationService.saveNotificationToDatabase(cloudId, "alice", FILE_UPLOAD, "/docs/a.txt");
		List<PushNotificationElement> notes = pushNotificationService.getallNotificationsForUser(cloudId, "acme",
				"alice");
		assertThat(notes).hasSize(1);
		assertThat(notes.get(0).getDisplayMsg()).isNotEmpty();
		assertThat(pushNotificationService.getallNotificationsForUser(cloudId, "acme", "bob")).isEmpty();
	}

	@Test
	void oldRecordsAreCleanedByTimestamp() {
		int cloudId = 107;
		audit(cloudId, "alice", "laptop", "old.txt", 1000);
		audit(cloudId, "alice", "laptop", "new.txt", 9000);
		alert(cloudId, "alice", "laptop", "uuid-1", 1000);
		alert(cloudId, "alice", "laptop", "uuid-1", 9000);
		// Cutoff 5000 removes the entries at 1000 and keeps those at 9000, for audit entries and
		// alerts alike.
		auditHistoryService.cleanAuditHistoryByTimeStamp(cloudId, "acme", 5000);
		auditHistoryService.deleteUnusualActivityRecordsBasedOnTimeStamp(cloudId, "acme", 5000);
		assertThat(auditHistoryService.getAllAuditHistory(cloudId, "acme", 0, 10, null, null,
				new AuditHistoryResponse())).extracting(AuditHistoryElement::getActionOnObject).containsExactly("new.txt");
		assertThat(alerts(cloudId)).extracting(UnusualDataActivityHistory::getTimestamp).containsExactly(9000L);
	}

	@Test
	void exportsWriteXlsUnderTheMountPoint() throws Exception {
		int cloudId = 108;
		long now = System.currentTimeMillis();
		audit(cloudId, "alice", "laptop", "a.txt", now);
		audit(cloudId, "alice", "laptop", "b.txt", now);
		alert(cloudId, "alice", "laptop", "uuid-1", now);
		device(cloudId, "uuid-1", "laptop", "alice");
		// Exports land under the zallavia.data.dir folder set by the base class.
		File exports = DATA_DIR.resolve("mount/bkpOverview").toFile();
		FileSystemUtils.deleteRecursively(exports); // as on a fresh data folder: the export makes it
		// The export reads dates as MM/dd/yyyy; today as both bounds covers entries saved at now.
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date(now));

		MockHttpServletResponse response = new MockHttpServletResponse();
		auditHistoryService.createExcelForAuditHistory(cloudId, List.of("alice"), today, today, null, "admin1",
				response);
		assertThat(response.getStatus()).isEqualTo(200);
		// The file name carries the requesting admin and the sheet is named after the user; two
		// saved entries give more than two rows.
		try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(new File(exports, "Audit_Overview_admin1.xls")))) {
			assertThat(book.getSheet("alice")).isNotNull();
			assertThat(book.getSheet("alice").getPhysicalNumberOfRows()).isGreaterThan(2);
		}

		MockHttpServletResponse empty = new MockHttpServletResponse();
		auditHistoryService.createExcelForAuditHistory(cloudId, List.of("nobody"), today, today, null, "admin2", empty);
		// A user with no entries makes the export answer 432 and write no file.
		assertThat(empty.getStatus()).isEqualTo(432);
		assertThat(new File(exports, "Audit_Overview_admin2.xls")).doesNotExist();

		auditHistoryService.createExcelForAuditHistoryForUAd(cloudId, "acme", List.of("alice"), today, today, null,
				"admin1", new MockHttpServletResponse());
		assertThat(new File(exports, "UnusualActivity_Audit_Overview_admin1.xls")).exists();
	}

	@Test
	void postedLoginPropertiesAreStoredByName(@Autowired ObjectMapper objectMapper) throws Exception {
		int cloudId = 109;
		LoginStatistic login = objectMapper.readValue("{\"userName\":\"alice\",\"deviceName\":\"laptop\","
				+ "\"ipAddress\":\"127.0.0.1\"}", LoginStatistic.class);
		auditHistoryService.saveLoginStatistic(cloudId, "acme", login);
		Document stored = mongoTemplate.findAll(Document.class, "loginStatistic_" + cloudId).get(0);
		// The posted fields are kept under their posted names inside the stored document's
		// properties subdocument.
		assertThat(stored.get("properties", Document.class)).containsEntry("userName", "alice")
				.containsEntry("deviceName", "laptop").containsEntry("ipAddress", "127.0.0.1");
	}
}
