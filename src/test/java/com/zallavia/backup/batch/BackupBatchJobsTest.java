/*
 * Drives the backup-batch workflow through the services and DAOs behind the batch endpoints; only
 * the failed-files log upload goes over HTTP. Each test picks its own cloud id, and the per-cloud
 * collections it writes carry that id as a suffix, so tests don't see each other's records. Queued
 * device actions are written with EventHubDao and read back through EventHubManagementService. The
 * helpers `queue` and `queued` share the device's user name and UUID as the key. Users, devices,
 * batches and images come from the fixture's helpers. Each test then reads back stored statuses,
 * queues, overviews and histories.
 */
package com.zallavia.backup.batch;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.udc.service.EventHubManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.element.BackupActivityHistoryElement;
import com.zallavia.pcbd.dao.EventHubDao;
import com.zallavia.pcbd.domain.*;

/** BackupBatchController's jobs through the services its endpoints call behind the (refusing) licence check. */
class BackupBatchJobsTest extends BackupJobsFixture {

	@Autowired
	private EventHubManagementService eventHubManagementService;
	@Autowired
	private EventHubDao eventHubDao;
	@Autowired
	private BlobStorageHelper blobStorageHelper;
	@Autowired
	private UserManagementService userManagementService;
	/**
	 * Posts to the relative path "/save/logs/" in the running test server.
	 */
	@Autowired
	private TestRestTemplate rest;

	/**
	 * Saves one EventHub per action name, each addressed to the device's user name and UUID; the
	 * action status is left unset.
	 */
	private void queue(int cloudId, Device device, String... actions) {
		for (String action : actions) {
			EventHub eventHub = new EventHub();
			eventHub.setAction(action);
			eventHub.setActionToUserName(device.getUserName());
			eventHub.setActionToDeviceUUID(device.getDeviceUUID());
			eventHubDao.saveAction(cloudId, cloudName(cloudId), eventHub);
		}
	}

	/**
	 * Queries by user name and device UUID only and returns the action names, which the tests
	 * compare as plain strings.
	 */
	private List<String> queued(int cloudId, Device device) {
		EventHub query = new EventHub();
		query.setActionToUserName(device.getUserName());
		query.setActionToDeviceUUID(device.getDeviceUUID());
		return eventHubManagementService.getActionsByUserNameAndAction(cloudId, cloudName(cloudId), query);
	}

	/**
	 * Re-reads the batch by id, so assertions see the stored status and not the copy the test
	 * holds.
	 */
	private String status(int cloudId, BackupBatch batch) {
		return backupService.getBackupBatch(cloudId, cloudName(cloudId), batch.getId().toString()).getStatus();
	}

	/** backupBatch/save: the device it looks up, the requests a batch's status answers, the first backup's end. */
	@Test
	void batchStatusAnswersTheDevicesQueuedRequestsAndTheFirstCompletedBackupDatesTheDevice() {
		int cloudId = 1101;
		String name = cloudName(cloudId);
		User alice = user(cloudId, "alice", null);
		device(cloudId, alice, "uuid-1101", "laptop");
		Device device = deviceManagementService.getDeviceByNameForUserId(cloudId, name, "laptop", alice.getUserId(),
				"uuid-1101");
		// Three pending requests for the device, which the batch status updates below remove one
		// group at a time.
		queue(cloudId, device, "PAUSE_BACKUP", "STOP_BACKUP", "FULL_BACKUP");
		// Starting ten seconds in the past keeps the later batch at t + 5000 before the current
		// time.
		long t = System.currentTimeMillis() - 10_000;
		BackupBatch first = batch(cloudId, device, "alice", "BACKUP", "STARTED", t);

		// A STARTED status with code "0" removes none of the three queued actions.
		eventHubManagementService.deleteActionBasedOnBackupBatchStatus(cloudId, name, "uuid-1101", "STARTED", first,
				"0");
		assertThat(queued(cloudId, device)).containsExactlyInAnyOrder("PAUSE_BACKUP", "STOP_BACKUP", "FULL_BACKUP");
		// PAUSED with code "1992" removes only PAUSE_BACKUP; stop and full-backup requests stay
		// queued.
		eventHubManagementService.deleteActionBasedOnBackupBatchStatus(cloudId, name, "uuid-1101", "PAUSED", first,
				"1992");
		assertThat(queued(cloudId, device)).containsExactlyInAnyOrder("STOP_BACKUP", "FULL_BACKUP");
		// No batch has completed yet, so no first-backup end date has been recorded.
		assertThat(deviceManagementService.getFirstBackupEndDate(cloudId, "alice", "uuid-1101")).isNull();

		// The first batch is saved as COMPLETED, and a second completed batch is added at t + 5000
		// before the status update runs.
		first.setStatus("COMPLETED");
		backupService.saveBackupBatch(cloudId, name, first);
		batch(cloudId, device, "alice", "BACKUP", "COMPLETED", t + 5000);
		eventHubManagementService.deleteActionBasedOnBackupBatchStatus(cloudId, name, "uuid-1101", "COMPLETED", first,
				"0");
		// COMPLETED clears both remaining requests.
		assertThat(queued(cloudId, device)).isEmpty();
		// The date is 1000 ms after t, the start of the first batch, and not tied to the later
		// batch at t + 5000.
		assertThat(deviceManagementService.getFirstBackupEndDate(cloudId, "alice", "uuid-1101")).isEqualTo(t + 1000);
	}

	@Test
	void newRunInterruptsOnlyThatUsersRunOnTheDeviceAndStatusesAnswerTheQueue() {
		int cloudId = 1102;
		String name = cloudName(cloudId);
		User alice = user(cloudId, "alice", null);
		User bob = user(cloudId, "bob", null);
		Device laptop = device(cloudId, alice, "uuid-1102a", "laptop");
		Device phone = device(cloudId, alice, "uuid-1102b", "phone");
		long t = System.currentTimeMillis() - 10_000;
		// Two users' runs on the same laptop and one run of alice's on her phone. Only one of
		// these should be interrupted.
		BackupBatch aliceRun = batch(cloudId, laptop, "alice", "BACKUP", "STARTED", t);
		BackupBatch bobRun = batch(cloudId, laptop, "bob", "BACKUP", "SCANNING", t + 1);
		BackupBatch phoneRun = batch(cloudId, phone, "alice", "BACKUP", "STARTED", t + 2);

		// batch id -1: the controller passes (device UUID, user name)
		backupService.updateBackupBatch(cloudId, laptop.getDeviceUUID(), alice.getUserName());
		// Only alice's run on the laptop is interrupted. Bob's run on the same device and alice's
		// run on her phone keep their statuses.
		assertThat(status(cloudId, aliceRun)).isEqualTo("INTERRUPTED");
		assertThat(status(cloudId, bobRun)).isEqualTo("SCANNING");
		assertThat(status(cloudId, phoneRun)).isEqualTo("STARTED");

		// a new scan aborts the previous scanning run
		backupService.updateBackupBatch(cloudId, bobRun.getId().toString(), "ABORTED", "1207", bobRun);
		// The status passed in is stored as given, together with its code.
		assertThat(status(cloudId, bobRun)).isEqualTo("ABORTED");

		queue(cloudId, laptop, "PAUSE_BACKUP", "STOP_BACKUP", "FULL_BACKUP");
		// a finished run without a target (543) was aborted: the full backup request stays
		eventHubManagementService.deleteActionBasedOnBackupBatchStatus(cloudId, name, "uuid-1102a",
				"STARTED/COMPLETED", aliceRun, "543");
		// PAUSE_BACKUP and STOP_BACKUP are removed; only FULL_BACKUP remains.
		assertThat(queued(cloudId, laptop)).containsExactly("FULL_BACKUP");
	}

	@Test
	void restoreIsTrackedFromStartToCompletion() throws Exception {
		int cloudId = 1104;
		String name = cloudName(cloudId);
		User alice = user(cloudId, "alice", null);
		Device laptop = device(cloudId, alice, "uuid-1104", "laptop");
		RestoreEvents event = new RestoreEvents();
		event.setDeviceUUID("uuid-1104");
		event.setStatus("CREATED");
		// The restore event is written straight into its per-cloud collection with status CREATED,
		// so the service has something to update later.
		mongoTemplate.save(event, "restoreEvents_" + cloudId);

		BackupBatch restore = batch(cloudId, laptop, "alice", "RESTORE", "STARTED", System.currentTimeMillis());
		// While the RESTORE batch is STARTED, this lookup by device UUID returns it.
		assertThat(eventHubManagementService.getBackupBatch(cloudId, "uuid-1104").getId()).isEqualTo(restore.getId());

		restore.setStatus("COMPLETED");
		backupService.saveBackupBatch(cloudId, name, restore);
		eventHubManagementService.updateRestoreEventsStatus(cloudId, "uuid-1104", "COMPLETED");

		// Once the batch is saved as COMPLETED, the lookup finds nothing. The completed batch is
		// still returned as the last restore batch, and the event status has moved to COMPLETED.
		assertThat(eventHubManagementService.getBackupBatch(cloudId, "uuid-1104")).isNull();
		assertThat(backupService.getLastRestoreBatch(cloudId, "uuid-1104").getStatus()).isEqualTo("COMPLETED");
		assertThat(eventHubManagementService.getRestoreEventByUUID(cloudId, "uuid-1104").getStatus())
				.isEqualTo("COMPLETED");
	}

	@Test
	void backupStatusAndRunningChecksReadTheDevicesState() {
		int cloudId = 1105;
		String name = cloudName(cloudId);
		User alice = user(cloudId, "alice", null);
		Device laptop = device(cloudId, alice, "uuid-1105", "laptop");
		long t = System.currentTimeMillis() - 10_000;
		// A COMPLETED batch followed by a STARTED one. The last-backup lookup skips the newer,
		// unfinished batch.
		BackupBatch completed = batch(cloudId, laptop, "alice", "BACKUP", "COMPLETED", t);
		batch(cloudId, laptop, "alice", "BACKUP", "STARTED", t + 1);
		// the last successful one, with its failed files and the files to back up again
		BackupBatch last = backupService.getLastBackupOnly(cloudId, name, alice, laptop, true);
		assertThat(last.getId()).isEqualTo(completed.getId());
		// The log takes the batch's id, which is what lets getBackupLogForBatchId find it from the
		// batch.
		BackupLog log = new BackupLog();
		log.setId(completed.getId());
		log.setDeviceUUID("uuid-1105");
		BackupFile failed = new BackupFile();
		failed.setFileName("locked.pst");
		log.getFailedFiles().add(failed);
		backupService.updateBackupLog(cloudId, name, log);
		BackUpImage image = image(cloudId, laptop, "docs", "report.doc", "ADDED", 1, null);
		// The re-backup entry reuses the image's id, so removeReBkpByIds with that image id
		// removes it.
		ReBackUpImage reBackup = new ReBackUpImage();
		reBackup.setId(image.getId());
		reBackup.setDeviceId(laptop.getId().toString());
		reBackup.setFileName("report.doc");
		mongoTemplate.save(reBackup, "reBackUpImage_" + cloudId);

		assertThat(backupService.getBackupLogForBatchId(cloudId, name, last, "uuid-1105").getFailedFiles())
				.extracting(BackupFile::getFileName).containsExactly("locked.pst");
		assertThat(backupService.getAllReBkpList(cloudId, laptop.getId().toString()))
				.extracting(ReBackUpImage::getFileName).containsExactly("report.doc");
		// The stored path is the file name plus the revision passed to the image helper:
		// "report.doc" at revision 1 gives "report.doc.1".
		assertThat(backupService.getBackupFileForID(cloudId, image.getId(), laptop).getfSPath()).isEqualTo("report.doc.1");
		backupService.removeReBkpByIds(cloudId, List.of(image.getId()));
		assertThat(backupService.getAllReBkpList(cloudId, laptop.getId().toString())).isEmpty();

		// is a backup running: the overview's last status and the queued actions
		deviceManagementService.saveDeviceBackupOverView(cloudId, laptop);
		// The overview takes its last status from the newer STARTED batch at t + 1, not from the
		// completed one.
		assertThat(overview(cloudId, "uuid-1105").getLastBkpStatus()).isEqualTo("STARTED");
		EventHub full = new EventHub();
		full.setAction("FULL_BACKUP");
		full.setActionBy("alice");
		// The request is saved with status DONE. The query below asks for CREATED with no action
		// filter, so a finished request does not count as a running backup.
		full.setActionStatus("DONE");
		full.setActionToUserName("alice");
		full.setActionToDeviceUUID("uuid-1105");
		eventHubDao.saveAction(cloudId, name, full);
		full.setAction(null);
		full.setActionStatus(CPHelperConstant.EVENTHUB_ACTION_STATUS.CREATED.toString());
		assertThat(eventHubManagementService.getActionsByUserNameAndAction(cloudId, name, full)).isEmpty();

		// is a restore running: restore batches of backup devices, mail batches of mail devices
		MailBackupBatch mailRun = new MailBackupBatch();
		mailRun.setDeviceUUID("uuid-1105m");
		mailRun.setStatus("STARTED");
		mongoTemplate.save(mailRun, "mailBackupBatch_" + cloudId);
		// A mail batch is found only under its own UUID. uuid-1105 has no mail batch.
		assertThat(eventHubManagementService.getMailBackupBatch(cloudId, "uuid-1105m")).isNotNull();
		assertThat(eventHubManagementService.getMailBackupBatch(cloudId, "uuid-1105")).isNull();
		// The STARTED batch at t + 1 is a BACKUP, so it does not answer this lookup.
		assertThat(eventHubManagementService.getBackupBatch(cloudId, "uuid-1105")).isNull();
	}

	/**
	 * Builds a single-entry zip archive in memory.
	 */
	private static byte[] zip(String entry, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The try-with-resources block closes the zip stream, which finishes the archive before
		// toByteArray reads the bytes. Reading them inside the block would give a truncated
		// archive.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	/**
	 * Sends the zipped log with the cloud, token, user, device UUID and batch id in headers. The
	 * UUID is built as "uuid-" plus the cloud id, matching the device each caller creates.
	 */
	private ResponseEntity<String> postLog(int cloudId, String token, String batchId, byte[] body) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("cloudName", cloudName(cloudId));
		headers.set("token", token);
		headers.set("userName", "alice");
		headers.set("devideviceUUID", "uuid-" + cloudId);
		headers.set("batchId", batchId);
		return rest.postForEntity("/save/logs/", new HttpEntity<>(body, headers), String.class);
	}

	@Test
	void failedFilesLogIsStoredOverHttpAndPublishedToBlobStorage() throws Exception {
		int cloudId = 1106;
		Cloud cloud = cloud(cloudId);
		User alice = user(cloudId, "alice", null);
		Device laptop = device(cloudId, alice, "uuid-1106", "laptop");
		token(cloudId, alice, "tok-1106");
		BackupBatch batch = batch(cloudId, laptop, "alice", "BACKUP", "STARTED", System.currentTimeMillis());
		String batchId = batch.getId().toString();
		// The folder under DATA_DIR where the endpoint unpacks logs for this device, one subfolder
		// per batch id.
		Path folder = DATA_DIR.resolve("mount/support/failedFileslogs/uuid-1106");

		// A token that doesn't match the stored one is refused with 401, and no folder is created
		// for the batch id it named.
		assertThat(postLog(cloudId, "wrong", "refused", zip("failed.txt", "x")).getStatusCode().value())
				.isEqualTo(401);
		assertThat(folder.resolve("refused")).doesNotExist();
		ResponseEntity<String> saved = postLog(cloudId, "tok-1106", batchId, zip("failed.txt", "C:/a.pst locked"));
		assertThat(saved.getStatusCode().value()).isEqualTo(200);
		// With the right token, the zip entry is unpacked under the batch's folder with its text
		// unchanged.
		Path log = folder.resolve(batchId).resolve("failed.txt");
		assertThat(log).hasContent("C:/a.pst locked");

		// the batch save publishes the stored log: its signed URL downloads it
		String type = ContainerNames.TYPE.FAILEDFILES.getProductType();
		String url = blobStorageHelper.uploadreportsToBlob(cloud, log.toString(), type, type, false, 0L);
		// The plain GET carries no credentials, so the 200 shows that the returned URL alone
		// grants read access to the uploaded content.
		HttpResponse<String> download = HttpClient.newHttpClient()
				.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		assertThat(download.statusCode()).isEqualTo(200);
		assertThat(download.body()).isEqualTo("C:/a.pst locked");
	}

	@Test
	void portalViewsListTheUsersDevicesStorageAndActivity() {
		int cloudId = 1107;
		String name = cloudName(cloudId);
		// The "std" policy gets RESTORE among its endpoint UI preferences. Alice is given this
		// policy; bob has none.
		policy(cloudId, "std", p -> p.getEndpointUiPreferences().add("RESTORE"));
		User alice = user(cloudId, "alice", "std");
		User bob = user(cloudId, "bob", null);
		Device laptop = device(cloudId, alice, "uuid-1107a", "laptop");
		Device old = device(cloudId, alice, "uuid-1107b", "old");
		// Alice's second device is blocked, which separates the two device listings below.
		old.setBlocked(true);
		deviceDao.updateDevice(cloudId, old);
		device(cloudId, bob, "uuid-1107c", "bobpc");
		image(cloudId, laptop, "docs", "a.doc", "ADDED", 1, null);
		image(cloudId, laptop, "docs", "gone.doc", "DELETED", 2, null);
		// A null parent with "docs" as the name stands for the folder entry itself.
		image(cloudId, laptop, null, "docs", "ADDED", 1, null);
		image(cloudId, old, "docs", "b.doc", "ADDED", 1, null);
		long t = System.currentTimeMillis() - 10_000;
		BackupBatch first = batch(cloudId, laptop, "alice", "BACKUP", "COMPLETED", t);
		// The attempt is linked only by the first batch's id, and its uploaded size is "0".
		BackupAttempt attempt = new BackupAttempt();
		attempt.setBatchId(first.getId().toString());
		attempt.setUploadedSize("0");
		backupService.saveBackupAttempt(cloudId, name, attempt);
		batch(cloudId, laptop, "alice", "BACKUP", "FAILED", t + 5000);
		batch(cloudId, laptop, "bob", "RESTORE", "COMPLETED", t + 6000);

		// The plain listing leaves out the blocked device and bob's device.
		assertThat(deviceManagementService.getAllDevicesForUser(cloudId, name, "alice"))
				.extracting(Device::getDeviceName).containsExactly("laptop");
		assertThat(deviceManagementService.getAllBlockedAndUnblockedDeviceForUser(cloudId, name, "alice"))
				.extracting(Device::getDeviceName).containsExactlyInAnyOrder("laptop", "old");
		// Alice's total of 20 covers both of her devices, while the laptop's overview alone shows
		// 10.
		assertThat(backupService.getStorageUsedByUser(cloudId, "alice")).isEqualTo(20);
		deviceManagementService.saveDeviceBackupOverView(cloudId, laptop);
		assertThat(overview(cloudId, "uuid-1107a").getStorageUtilized()).isEqualTo(10);
		// The lookup is scoped to the user: bob's device UUID asked for under alice gives null.
		assertThat(deviceManagementService.getDeviceInfoForUserAndDeviceUUID(cloudId, name, "alice", "uuid-1107a",
				false)).isNotNull();
		assertThat(deviceManagementService.getDeviceInfoForUserAndDeviceUUID(cloudId, name, "alice", "uuid-1107c",
				false)).isNull();
		// The policy keeps the RESTORE preference added above and does not contain
		// BACKUP_SETTINGS.
		assertThat(userManagementService.getBackupPolicy(cloudId, "std").getEndpointUiPreferences())
				.doesNotContain("BACKUP_SETTINGS");

		List<BackupActivityHistoryElement> history = backupService.getAllBackupBatchForDevice(cloudId, name, "alice",
				"uuid-1107a");
		// Newest first: FAILED at t + 5000, then COMPLETED at t. Bob's restore on the same laptop
		// is not in alice's history.
		assertThat(history).extracting(BackupActivityHistoryElement::getStatus).containsExactly("FAILED", "COMPLETED");
		assertThat(history.get(1).isAttemptIsThere()).isTrue();
		// The completed batch shows "100 %" even though its linked attempt records an uploaded
		// size of "0".
		assertThat(history.get(1).getUploadedPercentage()).isEqualTo("100 %");
		// Only the batches at t + 5000 (alice) and t + 6000 (bob) fall between t + 4000 and t +
		// 7000. The batch at t is outside the range.
		assertThat(backupService.getAllBackupBatchBetweenTimeStamps(cloudId, name, t + 4000, t + 7000, 0, 0, "", ""))
				.extracting(e -> e.getUserName()).containsExactly("alice", "bob");
	}
}
