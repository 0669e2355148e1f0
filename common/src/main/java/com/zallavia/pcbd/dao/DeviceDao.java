package com.zallavia.pcbd.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.Device;

/**
 * The devices of a cloud (agent computers and cloud-service accounts), with the records kept per
 * device: capacity savings and latest backup info.
 */
@Repository
public class DeviceDao extends BaseDao {

	private static final String DEVICE = "device";
	private static final String CAPACITY_SAVINGS = "capacitySavings";
	private static final String LATEST_BACKUP_INFO = "latestBackupInfo";

	/** The office kinds of device, as their osType holds them. */
	private static final List<String> OFFICE_TYPES = Arrays.asList(Device.TYPE.OUTLOOK.getProduct(),
			Device.TYPE.ONEDRIVE.getProduct(), Device.TYPE.SHAREPOINT.getProduct());

	/** osType of Gmail and Google Drive accounts. */
	private static final Pattern GMAIL_OR_GDRIVE = Pattern.compile("gmail|gdrive|googledrive",
			Pattern.CASE_INSENSITIVE);

	public Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
		return mongoTemplate.findOne(query, Device.class, collection(cloudId, DEVICE));
	}

	public Device getDeviceById(int cloudId, ObjectId deviceId) {
		return mongoTemplate.findById(deviceId, Device.class, collection(cloudId, DEVICE));
	}

	/** Saves the whole device record. */
	public void updateDevice(int cloudId, Device device) {
		mongoTemplate.save(device, collection(cloudId, DEVICE));
	}

	public List<Device> getAllDevices(int cloudId) {
		return mongoTemplate.findAll(Device.class, collection(cloudId, DEVICE));
	}

	/** Every device, grouped by its user name ("" for a device without one). */
	public Map<String, List<Device>> getAllDevicesByUser(int cloudId) {
		Map<String, List<Device>> devicesByUser = new LinkedHashMap<>();
		for (Device device : getAllDevices(cloudId)) {
			String userName = device.getUserName() == null ? "" : device.getUserName();
			devicesByUser.computeIfAbsent(userName, key -> new ArrayList<>()).add(device);
		}
		return devicesByUser;
	}

	public List<Device> getAllDeviceByUserName(int cloudId, String userName) {
		return findByUserName(cloudId, userName);
	}

	public List<Device> getDeviceByUserName(int cloudId, String userName) {
		return findByUserName(cloudId, userName);
	}

	/** The user's office devices (Outlook, OneDrive, SharePoint). */
	public List<Device> getAllOfficeDevicesByUserNameForDelete(int cloudId, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName).and("osType").in(OFFICE_TYPES));
		return mongoTemplate.find(query, Device.class, collection(cloudId, DEVICE));
	}

	/** The user's devices other than office devices. */
	public List<Device> getAllBackupDeviceByUserName(int cloudId, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName).and("osType").nin(OFFICE_TYPES));
		return mongoTemplate.find(query, Device.class, collection(cloudId, DEVICE));
	}

	/** The user's devices other than Gmail and Google Drive accounts. */
	public List<Device> getDeviceByUserNameAndOsTypeNotLikeGmailGdrive(int cloudId, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName).and("osType").not().regex(GMAIL_OR_GDRIVE));
		return mongoTemplate.find(query, Device.class, collection(cloudId, DEVICE));
	}

	public void deleteAllDeviceByUserName(int cloudId, String cloudName, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName));
		mongoTemplate.remove(query, Device.class, collection(cloudId, DEVICE));
	}

	public void deleteDeviceByDeviceUUID(int cloudId, String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
		mongoTemplate.remove(query, Device.class, collection(cloudId, DEVICE));
	}

	/** Removes the capacity-savings records of the device. */
	public void deleteCapacitySavingsEntriesByDeviceUUID(int cloudId, Device device) {
		Query query = new Query(Criteria.where("deviceUUID").is(device.getDeviceUUID()));
		mongoTemplate.remove(query, collection(cloudId, CAPACITY_SAVINGS));
	}

	/** Removes the latest-backup-info records of the device. */
	public void deleteLatestBkpInfoBuDeviceUUID(int cloudId, String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
		mongoTemplate.remove(query, collection(cloudId, LATEST_BACKUP_INFO));
	}

	/**
	 * Adds sizeChange to the storage the device's backup overview shows, and latestVersionChange
	 * (when given) to the size of its latest successful backup. Negative values shrink them.
	 */
	public void updateSizeDeviceBackupOverView(int cloudId, String deviceUUID, long sizeChange,
			Long latestVersionChange) {
		Update update = new Update().inc("deviceBackupOverView.storageUtilized", sizeChange);
		if (latestVersionChange != null) {
			update.inc("deviceBackupOverView.lastSucessfulBkpTotalSizeOfFiles", latestVersionChange);
		}
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
		mongoTemplate.updateFirst(query, update, Device.class, collection(cloudId, DEVICE));
	}

	private List<Device> findByUserName(int cloudId, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName));
		return mongoTemplate.find(query, Device.class, collection(cloudId, DEVICE));
	}

	/**
	 * The device of the user with that id: the one with the UUID when a UUID is given, else the one
	 * with the name. Null when the user or the device is unknown.
	 */
	public Device getDeviceForUserId(int cloudId, String deviceName, String deviceUUID, ObjectId userId) {
		com.zallavia.pcbd.domain.User user = mongoTemplate.findById(userId, com.zallavia.pcbd.domain.User.class,
				collection(cloudId, "user"));
		if (user == null) {
			return null;
		}
		Criteria criteria = Criteria.where("userName").is(user.getUserName());
		if (deviceUUID != null && !deviceUUID.isEmpty()) {
			criteria.and("deviceUUID").is(deviceUUID);
		} else {
			criteria.and("deviceName").is(deviceName);
		}
		return mongoTemplate.findOne(new Query(criteria), Device.class, collection(cloudId, DEVICE));
	}

	/** Sets the backup overview held in the record of the device with that UUID. */
	public void updateDeviceBackupOverView(int cloudId, String deviceUUID,
			com.zallavia.pcbd.domain.DeviceBackupOverView deviceBackupOverView) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
		mongoTemplate.updateFirst(query, new Update().set("deviceBackupOverView", deviceBackupOverView), Device.class,
				collection(cloudId, DEVICE));
	}

	/**
	 * The devices that the cloud's user-device access records (collection "userDeviceAccessControl":
	 * a userName given access to the device with a deviceUUID) open to each user, by user name; only
	 * the named user's when a name is given.
	 */
	public Map<String, List<Device>> getAccessControlledDevices(int cloudId, String userName) {
		Query query = new Query();
		if (userName != null) {
			query.addCriteria(Criteria.where("userName").is(userName));
		}
		Map<String, List<Device>> devicesByUser = new LinkedHashMap<>();
		for (org.bson.Document access : mongoTemplate.find(query, org.bson.Document.class,
				collection(cloudId, "userDeviceAccessControl"))) {
			String accessUserName = access.getString("userName");
			Device device = getDeviceInfoByUUID(cloudId, "", access.getString("deviceUUID"));
			if (accessUserName != null && device != null) {
				devicesByUser.computeIfAbsent(accessUserName, key -> new ArrayList<>()).add(device);
			}
		}
		return devicesByUser;
	}
}
