package com.zallavia.bluvault.udc.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zallavia.bluvault.backup.service.BackupOverViewService;
import com.zallavia.paracloud.constant.CPHelperConstant;
import com.zallavia.paracloud.element.BSDeviceInfoElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;

/**
 * The devices of a cloud as the backup and portal pages see them: look-ups by UUID, id, name and
 * user, the devices other users were given access to, and each device's backup overview (kept in
 * the device record), built from its backup batches and stored files.
 */
@Service
public class DeviceManagementService {

	private static final Logger logger = LogManager.getLogger(DeviceManagementService.class);

	/** The form the overview's dates are kept in. */
	private static final String OVERVIEW_DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	@Autowired
	private DeviceDao deviceDao;

	@Autowired
	private UserDao userDao;

	@Autowired
	private BackupBatchDao backupBatchDao;

	@Autowired
	private BackUpImageDao backUpImageDao;

	@Autowired
	private BackupOverViewDao backupOverViewDao;

	@Autowired
	private BackupOverViewService backupOverViewService;

	/** The device with that UUID, or null. */
	public Device getDeviceByDeviceUUID(int cloudId, String cloudName, String deviceUUID) {
		return deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
	}

	/** The device with that UUID, or null. */
	public Device getDeviceProperties(int cloudId, String cloudName, String deviceUUID) {
		return deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
	}

	/** The device with that id, or null. */
	public Device getDeviceByObjectId(int cloudId, String cloudName, ObjectId deviceId) {
		if (deviceId == null) {
			return null;
		}
		return deviceDao.getDeviceById(cloudId, deviceId);
	}

	/**
	 * The device of the user with that id: the one with the UUID when a UUID is given, otherwise
	 * the one with the name. Null when the user has no such device.
	 */
	public Device getDeviceByNameForUserId(int cloudId, String cloudName, String deviceName, ObjectId userId,
			String deviceUUID) {
		if (userId == null || (StringUtils.isEmpty(deviceUUID) && StringUtils.isEmpty(deviceName))) {
			return null;
		}
		return deviceDao.getDeviceForUserId(cloudId, deviceName, deviceUUID, userId);
	}

	/** The user's device of that name, or null. */
	public Device getDeviceByName(int cloudId, String deviceName, String userName) {
		for (Device device : deviceDao.getDeviceByUserName(cloudId, userName)) {
			if (device != null && StringUtils.equals(deviceName, device.getDeviceName())) {
				return device;
			}
		}
		return null;
	}

	/** The user's SharePoint device (a site backed up for the user), or null when there is none. */
	public Device getSPDeviceForUserName(int cloudId, String userName) {
		for (Device device : deviceDao.getDeviceByUserName(cloudId, userName)) {
			if (device == null) {
				continue;
			}
			if (Device.TYPE.SHAREPOINT.getProduct().equalsIgnoreCase(device.getOsType())
					|| StringUtils.endsWith(device.getDeviceName(), CPHelperConstant.MICROSOFT_SHAREPOINT_DEVICE)) {
				return device;
			}
		}
		return null;
	}

	/** Saves the whole device record. */
	public void updateDevice(int cloudId, Device device) {
		deviceDao.updateDevice(cloudId, device);
	}

	/** The user's devices that are not blocked. */
	public List<Device> getAllDevicesForUser(int cloudId, String cloudName, String userName) {
		List<Device> devices = new ArrayList<>();
		for (Device device : deviceDao.getAllDeviceByUserName(cloudId, userName)) {
			if (device != null && !device.isBlocked()) {
				devices.add(device);
			}
		}
		return devices;
	}

	/** All the user's devices, blocked ones too. */
	public List<Device> getAllBlockedAndUnblockedDeviceForUser(int cloudId, String cloudName, String userName) {
		return deviceDao.getAllDeviceByUserName(cloudId, userName);
	}

	/** All the user's devices, blocked ones too, as listed to clients. */
	public List<DeviceElement> getDevicesForUser(int cloudId, String cloudName, String userName) {
		return toElements(deviceDao.getAllDeviceByUserName(cloudId, userName), null);
	}

	/** The devices of the named users, as listed to clients. */
	public List<DeviceElement> getDevicesByUserNames(int cloudId, List<String> userNames) {
		List<DeviceElement> elements = new ArrayList<>();
		if (userNames == null) {
			return elements;
		}
		for (String userName : userNames) {
			if (StringUtils.isNotEmpty(userName)) {
				elements.addAll(toElements(deviceDao.getDeviceByUserName(cloudId, userName), null));
			}
		}
		return elements;
	}

	/** The device with that UUID as listed to clients, or null. */
	public DeviceElement getDeviceInfo(int cloudId, String cloudName, String deviceUUID) {
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
		return device == null ? null : toElement(device, null);
	}

	/**
	 * Every device some user was given access to (besides its owner), once per such user: the
	 * element names the user given access.
	 */
	public List<DeviceElement> getAllUserDeviceAccessControl(int cloudId) {
		return accessControlledElements(deviceDao.getAccessControlledDevices(cloudId, null));
	}

	/** The devices of other users that the user was given access to; the elements name that user. */
	public List<DeviceElement> getUserDeviceAccessControlByUserName(int cloudId, String userName) {
		if (StringUtils.isEmpty(userName)) {
			return new ArrayList<>();
		}
		return accessControlledElements(deviceDao.getAccessControlledDevices(cloudId, userName));
	}

	/**
	 * The portal's information on one of the user's devices, or null when no such device exists or
	 * it is another user's. With service accounts enabled a device may be registered under the
	 * service account, so any device of the cloud is accepted.
	 */
	public BSDeviceInfoElement getDeviceInfoForUserAndDeviceUUID(int cloudId, String cloudName, String userName,
			String deviceUUID, boolean isServiceAccount) {
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deviceUUID);
		if (device == null) {
			return null;
		}
		if (!isServiceAccount && !StringUtils.equalsIgnoreCase(userName, device.getUserName())) {
			logger.debug("device " + deviceUUID + " does not belong to " + userName);
			return null;
		}
		return new BSDeviceInfoElement();
	}

	/** The backup overview of the device with that UUID, or null when it has none yet. */
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
		if (device == null || device.getDeviceBackupOverView() == null) {
			return null;
		}
		DeviceBackupOverView overView = device.getDeviceBackupOverView();
		// Overviews built before they carried their device are tied to it here, so they can be
		// saved back.
		if (StringUtils.isEmpty(overView.getDeviceUUID())) {
			overView.setDeviceUUID(device.getDeviceUUID());
		}
		if (StringUtils.isEmpty(overView.getUserName())) {
			overView.setUserName(device.getUserName());
		}
		return overView;
	}

	/** Saves the overview into the record of its device (the one its device UUID names). */
	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView overView) {
		if (overView == null || StringUtils.isEmpty(overView.getDeviceUUID())) {
			throw new IllegalArgumentException("The backup overview names no device");
		}
		deviceDao.updateDeviceBackupOverView(cloudId, overView.getDeviceUUID(), overView);
	}

	/** Builds the device's backup overview from its backup history and saves it with the device. */
	public void saveDeviceBackupOverView(int cloudId, Device device) {
		DeviceBackupOverView overView = buildOverView(cloudId, device, null);
		backupOverViewDao.saveDeviceBackupOverView(cloudId, overView);
		deviceDao.updateDeviceBackupOverView(cloudId, device.getDeviceUUID(), overView);
		device.setDeviceBackupOverView(overView);
	}

	/** End time (ms) of the first backup of the device by the user that completed, or null. */
	public Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID) {
		return backupBatchDao.getFirstBackupEndTime(cloudId, userName, deviceUUID);
	}

	/** Builds the overview of every device that has none yet. */
	public void updateOverviewReport(int cloudId) {
		backupOverViewService.updateBackupOverviewElements(cloudId);
	}

	/** Fills in the first backup's end time in the overviews that lack it. */
	public void updateFirstBkpEndTimeOverviewReport(int cloudId) {
		for (Device device : deviceDao.getAllDevices(cloudId)) {
			DeviceBackupOverView overView = device == null ? null : device.getDeviceBackupOverView();
			if (overView == null || StringUtils.isNotEmpty(overView.getFirstBkpEndTime())) {
				continue;
			}
			Long firstBkpEndTime = getFirstBackupEndDate(cloudId, device.getUserName(), device.getDeviceUUID());
			if (firstBkpEndTime != null) {
				overView.setFirstBkpEndTime(formatDate(firstBkpEndTime));
				overView.setDeviceUUID(device.getDeviceUUID());
				deviceDao.updateDeviceBackupOverView(cloudId, device.getDeviceUUID(), overView);
			}
		}
	}

	/**
	 * Builds the overview of every device again from its backup history. What the history does not
	 * hold (the running backup's counts and the sizes of the first and last full backups) is kept
	 * from the old overview.
	 */
	public void updateAllDeviceOverviewReport(int cloudId) {
		for (Device device : deviceDao.getAllDevices(cloudId)) {
			if (device == null || StringUtils.isEmpty(device.getDeviceUUID())) {
				continue;
			}
			try {
				DeviceBackupOverView overView = buildOverView(cloudId, device, device.getDeviceBackupOverView());
				deviceDao.updateDeviceBackupOverView(cloudId, device.getDeviceUUID(), overView);
			} catch (RuntimeException e) {
				logger.error("Overview of device " + device.getDeviceUUID() + " not rebuilt: " + e.getMessage());
			}
		}
	}

	/**
	 * The device's overview as its backup batches and stored files give it. Values the history
	 * does not hold are taken from the previous overview, when one is given.
	 */
	private DeviceBackupOverView buildOverView(int cloudId, Device device, DeviceBackupOverView previous) {
		DeviceBackupOverView overView = new DeviceBackupOverView();
		overView.setDeviceUUID(device.getDeviceUUID());
		overView.setUserName(device.getUserName());
		overView.setDeviceType(device.getOsType());
		overView.setDeviceBolcked(device.isBlocked());

		ObjectId userId = getUserId(cloudId, device);
		Object[] history = backupBatchDao.getBackupDateHistoryElement(cloudId, "", userId, device.getId());
		if (history[0] != null) {
			long lastSuccessEnd = (Long) history[0];
			overView.setLastSuccessfulBkp(formatDate(lastSuccessEnd));
			overView.setLastSuccessfulBackupEndTime(lastSuccessEnd);
		}
		if (history[1] != null) {
			overView.setFirstBkpStartTime(formatDate((Long) history[1]));
		}
		if (history[2] != null) {
			overView.setLastBkpStatus(history[2].toString());
			overView.setReason(history[3] == null ? "" : history[3].toString());
			if (history[4] != null) {
				overView.setLastBkpStartTime(formatDate((Long) history[4]));
			}
		}
		overView.setTotalNoOfFiles(String.valueOf(history[5]));
		overView.setNoOfFilesRemaining(String.valueOf(history[6]));

		Long firstBkpEndTime = getFirstBackupEndDate(cloudId, device.getUserName(), device.getDeviceUUID());
		if (firstBkpEndTime != null) {
			overView.setFirstBkpEndTime(formatDate(firstBkpEndTime));
		}

		Object[] counts = backupBatchDao.getCountForJobType(cloudId, device.getId(), userId);
		if (counts[0] != null) {
			overView.setNoOfSuccessfulRestores((Long) counts[0]);
		}
		if (counts[1] != null) {
			overView.setNoOfSuccessfulBackups((Long) counts[1]);
		}
		overView.setStorageUtilized(getStorageUtilized(cloudId, device));

		if (previous != null) {
			overView.setLastSuccessfulBackupStartTime(previous.getLastSuccessfulBackupStartTime());
			overView.setTotalSizeToUpload(previous.getTotalSizeToUpload());
			overView.setFirstFullBkpNoOfFiles(previous.getFirstFullBkpNoOfFiles());
			overView.setFirstFullBkpTotalSizeOfFiles(previous.getFirstFullBkpTotalSizeOfFiles());
			overView.setLastSucessfulBkpNoOfFiles(previous.getLastSucessfulBkpNoOfFiles());
			overView.setLastSucessfulBkpTotalSizeOfFiles(previous.getLastSucessfulBkpTotalSizeOfFiles());
			overView.setCurrentlyRunningBkpNoOfFiles(previous.getCurrentlyRunningBkpNoOfFiles());
			overView.setCurrentlyRunningBkpTotalSizeOfFiles(previous.getCurrentlyRunningBkpTotalSizeOfFiles());
		}
		return overView;
	}

	/** The id of the device's user: the one the device holds, else the one of its user name. */
	private ObjectId getUserId(int cloudId, Device device) {
		if (device.getUser() != null && device.getUser().getUserId() != null) {
			return device.getUser().getUserId();
		}
		if (StringUtils.isEmpty(device.getUserName())) {
			return null;
		}
		User user = userDao.getUserByName(cloudId, device.getUserName());
		return user == null ? null : user.getUserId();
	}

	/** The size (KB) of the files the device's user has stored from the device. */
	private long getStorageUtilized(int cloudId, Device device) {
		if (device.getId() == null) {
			return 0L;
		}
		Map<String, Device> devicesById = new HashMap<>();
		devicesById.put(device.getId().toString(), device);
		List<Object[]> rows = backUpImageDao.getUserHistoryElement(cloudId, "", device.getUserName(),
				Collections.<String, User>emptyMap(), devicesById);
		long storage = 0L;
		for (Object[] row : rows) {
			if (row[0] != null) {
				storage += (Long) row[0];
			}
		}
		return storage;
	}

	/** The access-controlled devices as elements, each naming the user who was given access. */
	private List<DeviceElement> accessControlledElements(Map<String, List<Device>> devicesByUser) {
		List<DeviceElement> elements = new ArrayList<>();
		for (Map.Entry<String, List<Device>> entry : devicesByUser.entrySet()) {
			elements.addAll(toElements(entry.getValue(), entry.getKey()));
		}
		return elements;
	}

	private List<DeviceElement> toElements(List<Device> devices, String userName) {
		List<DeviceElement> elements = new ArrayList<>();
		if (devices == null) {
			return elements;
		}
		for (Device device : devices) {
			if (device != null) {
				elements.add(toElement(device, userName));
			}
		}
		return elements;
	}

	/** The device as listed to clients, under the given user name (its own user's when null). */
	private DeviceElement toElement(Device device, String userName) {
		DeviceElement element = new DeviceElement();
		element.setDeviceId(device.getId() == null ? null : device.getId().toString());
		element.setDeviceName(device.getDeviceName());
		element.setDeviceUUID(device.getDeviceUUID());
		element.setDeviceType(device.getDeviceType());
		element.setUserName(userName == null ? device.getUserName() : userName);
		element.setBlocked(device.isBlocked());
		element.setCanAdminRestore(device.isCanAdminRestore());
		return element;
	}

	private static String formatDate(long millis) {
		return new SimpleDateFormat(OVERVIEW_DATE_FORMAT).format(new Date(millis));
	}
}
