/*
 * Builds backup scenarios for one cloud id at a time and reads them back. Users, devices, backup
 * records, alerts and batches are saved through the program's DAOs and services, while cloud,
 * policy and token records go straight into MongoDB collections. Every save passes the cloud id
 * together with the name that cloudName derives from it, and per-cloud collections carry the id as
 * a suffix. Subclasses call user before device, since device takes the saved User, and call device
 * before image, alert or batch, which read the device's fields.
 */
package com.zallavia.backup.batch;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.zallavia.IntegrationTestBase;
import com.zallavia.bluvault.backup.service.BackupService;
import com.zallavia.bluvault.udc.service.AlertHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.*;

/** Clouds, users, devices and batches of the backup batch jobs, written through the product's own saves. */
abstract class BackupJobsFixture extends IntegrationTestBase {

	/**
	 * MongoTemplate serves the records that have no program save (cloud, policy and token) and the
	 * raw read in names; the other beans are the program's own saves.
	 */
	@Autowired
	protected MongoTemplate mongoTemplate;
	@Autowired
	protected UserDao userDao;
	@Autowired
	protected DeviceDao deviceDao;
	@Autowired
	protected BackupService backupService;
	@Autowired
	protected DeviceManagementService deviceManagementService;
	@Autowired
	protected BackUpImageDao backUpImageDao;
	@Autowired
	protected AlertHistoryService alertHistoryService;

	/**
	 * Saves one revision and returns it. A status of "DELETED" makes the record not present. A
	 * name with no dot counts as a folder, so "docs" or "README" are folders and "a.txt" is a
	 * file. The storage path joins name and time, so "a.txt" at 1000 gives "a.txt.1000". A null
	 * chunkMd5 leaves the chunk list empty.
	 */
	protected BackUpImage image(int cloudId, Device device, String folder, String fileName, String status, long time,
			String chunkMd5) {
		BackUpImage image = new BackUpImage();
		image.setDevicePath(folder);
		image.setFileName(fileName);
		image.setStatus(status);
		image.setPresent(!"DELETED".equals(status));
		image.setFolder(fileName.indexOf('.') < 0);
		image.setLastServerModifiedTime(time);
		image.setSize(10);
		image.setfSPath(fileName + "." + time);
		image.setStoragePlace("CLOUD");
		if (chunkMd5 != null) {
			ChunkFile chunk = new ChunkFile();
			chunk.setFileName("chunk-" + chunkMd5);
			chunk.setMd5(chunkMd5);
			image.getChunkFiles().add(chunk);
		}
		backUpImageDao.saveImageToBackUpDao(cloudId, cloudName(cloudId), image, device);
		return image;
	}

	/**
	 * Takes the user from the device, so the device should come from device, which sets it.
	 */
	protected void alert(int cloudId, Device device, String action) {
		AlertHistory alert = new AlertHistory();
		alert.setUser(device.getUser());
		alert.setDevice(device);
		alert.setAction(action);
		alertHistoryService.saveAlertHistory(cloudId, cloudName(cloudId), alert);
	}

	protected DeviceBackupOverView overview(int cloudId, String uuid) {
		return deviceManagementService.getDeviceBkpOverviewForDeviceUUID(cloudId, uuid);
	}

	/** The names of the user's stored backup records. */
	protected List<String> names(int cloudId, String userName) {
		// Loads the whole collection and filters in memory. Records whose user name is null never
		// match, and a null userName argument would throw.
		return mongoTemplate.findAll(BackUpImage.class, "backUpImage_" + cloudId).stream()
				.filter(i -> userName.equals(i.getUserName())).map(BackUpImage::getFileName).toList();
	}

	/**
	 * Cloud 5 gives "h11c5"; every helper passes this same name beside the id.
	 */
	protected static String cloudName(int cloudId) {
		return "h11c" + cloudId;
	}

	/** The licence server's record of the cloud (no DAO of the program writes it). */
	protected Cloud cloud(int cloudId, String... features) {
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName(cloudName(cloudId));
		cloud.setVersioningEnabled(5);
		// Each feature name becomes its own customisable-details entry; with no features the list
		// stays as the new Cloud has it.
		for (String feature : features) {
			CloudCustomisableDetails details = new CloudCustomisableDetails();
			details.setName(feature);
			cloud.getCloudCustomisableDetails().add(details);
		}
		mongoTemplate.save(cloud, "cloud");
		return cloud;
	}

	protected User user(int cloudId, String name, String policyName) {
		User user = new User();
		user.setUserName(name);
		user.setEmailId(name + "@example.org");
		user.setActive(true);
		user.setBackupEnabled(true);
		user.setPolicyName(policyName);
		userDao.saveUser(cloudId, cloudName(cloudId), user);
		return user;
	}

	protected Device device(int cloudId, User user, String uuid, String name) {
		Device device = new Device();
		device.setDeviceUUID(uuid);
		device.setDeviceName(name);
		device.setUserName(user.getUserName());
		device.setUser(user);
		device.setOsType("Windows 10");
		device.setDeviceType("BACKUP");
		// Saved through updateDevice; the User is carried on the device, and alert and image read
		// it from there.
		deviceDao.updateDevice(cloudId, device);
		return device;
	}

	/** The policy record (no DAO of the program writes policies). */
	protected void policy(int cloudId, String name, Consumer<BackupPolicy> settings) {
		BackupPolicy policy = new BackupPolicy();
		policy.setPolicyName(name);
		// Dedup is set to "USER" before the consumer runs, so a test's settings can override it.
		policy.setDedup("USER");
		settings.accept(policy);
		mongoTemplate.save(policy, "backupPolicy_" + cloudId);
	}

	/** The sign-in record holding the token (the sign-in stand-in reads these). */
	protected void token(int cloudId, User user, String token) {
		AuthorizationTokens tokens = new AuthorizationTokens();
		tokens.setToken(token);
		tokens.setUser(user);
		mongoTemplate.save(tokens, "authorizationTokens_" + cloudId);
	}

	protected BackupBatch batch(int cloudId, Device device, String userName, String jobType, String status,
			long start) {
		BackupBatch batch = new BackupBatch();
		batch.setUserName(userName);
		batch.setDeviceName(device.getDeviceName());
		batch.setDeviceUUID(device.getDeviceUUID());
		batch.setJobType(jobType);
		batch.setStatus(status);
		batch.setErrorCode("0");
		batch.setBatchStartTimestamp(start);
		// The end is always the start plus 1000. Uploaded files read "10/10" only for "COMPLETED"
		// and "0/10" otherwise, against a total of 10.
		batch.setBatchEndTimestamp(start + 1000);
		batch.setTotalNoOfFiles("10");
		batch.setUploadedFiles("COMPLETED".equals(status) ? "10/10" : "0/10");
		backupService.saveBackupBatch(cloudId, cloudName(cloudId), batch);
		return batch;
	}
}
