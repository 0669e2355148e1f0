/*
 * Builds and saves a backup summary for each device in one cloud. It loads the cloud's devices
 * grouped by user name and gathers their owners. It totals storage per device and user pair once.
 * For each device that has no summary yet, it builds one from batch history and job counts, saves
 * it and updates the device. Users with no policy name get one from the cloud's policy mappings,
 * both device owners and users with no device. Storage totals are keyed as deviceName-userName, so
 * the key built and the key looked up must match.
 */
package com.zallavia.bluvault.backup.service.impl;

import com.zallavia.bluvault.backup.service.BackupOverViewService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserBackupPolicyMappingDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

@Service
public class BackupOverViewServiceImpl implements BackupOverViewService {
      Logger logger = LoggerFactory.getLogger(BackupOverViewServiceImpl.class);
	private BackupOverViewDao backupOverViewDao;
	private DeviceDao deviceDao;
	private UserDao userDao;
	private BackupBatchDao backupBatchDao;
	private BackUpImageDao backUpImageDao;
	private UserBackupPolicyMappingDao userBackupPolicyMappingDao;

	@Autowired
	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	@Autowired
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	@Autowired
	public void setBackupBatchDao(BackupBatchDao backupBatchDao) {
		this.backupBatchDao = backupBatchDao;
	}

	@Autowired
	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	@Autowired
	public void setUserBackupPolicyMappingDao(
			UserBackupPolicyMappingDao userBackupPolicyMappingDao) {
		this.userBackupPolicyMappingDao = userBackupPolicyMappingDao;
	}

	@Autowired
	public void setBackupOverViewDao(BackupOverViewDao backupOverViewDao) {
		this.backupOverViewDao = backupOverViewDao;
	}

	@Override
	public void updateBackupOverviewElements(int cloudId) {
      logger.debug(" inside updateBackupOverviewElements ");
		
		Map<String, List<Device>> devicesMap = deviceDao
				.getAllDevicesByUser(cloudId);

		Map<String, Device> devicesIdMap = new HashMap<String, Device>();
		Map<String, User> userMap = new HashMap<String, User>();

		Set<User> removeSet = new HashSet<User>();
		List<Device> allDevices = new ArrayList<>();
		List<String> deviceUser = new ArrayList<>();

		// Skips empty user-name keys and null devices. Owners go into a set, so an owner of
		// several devices is kept once.
		for (String userNameKey : devicesMap.keySet()) {
			if (StringUtils.isEmpty(userNameKey)) {
				continue;
			}
			List<Device> devices = devicesMap.get(userNameKey);

			if (!CollectionUtils.isEmpty(devices)) {
				for (Device device : devices) {
					if (device == null) {
						continue;
					}
					devicesIdMap.put(device.getId().toString(), device);
					removeSet.add(device.getUser());
					allDevices.add(device);
					deviceUser.add(device.getDeviceName() + "-"
							+ device.getUser().getUserName());
				}
			}
		}
		// Holds the ids of users who own at least one device. The query below uses them to find
		// the users who own none.
		List<ObjectId> existingUserIDList = new ArrayList<ObjectId>();
		for (User user : removeSet) {
			if (user == null) {
				continue;
			}
			userMap.put(user.getUserName(), user);
			existingUserIDList.add(user.getUserId());
		}
		Map<String, Long> storageMap = null;

		if (storageMap == null) {
			// Storage totals for all users and devices come from one query here and are passed to
			// every saveDeviceOverView call, so they are not fetched again per device.
			storageMap = this.getStorageMapForUserDevice(cloudId, "", "",
					userMap, devicesIdMap);
		}

		Map<String, String> backupPolicyMappings = userBackupPolicyMappingDao
				.getAllMappings(cloudId);

              logger.debug(" Before saving device backupoverview ....... "+ (allDevices.size()));
		for (Device device : allDevices) {
			User user = device.getUser();
			// Only devices without a summary get one, so running this again does not rebuild or
			// overwrite existing summaries.
			if (device.getDeviceBackupOverView() == null) {
				logger.debug(" start of thread for device "
						+ device.getDeviceUUID());
				saveDeviceOverView(cloudId, devicesIdMap, userMap, storageMap,
						device, user, backupPolicyMappings);
				logger.debug(" end of thread for device "
						+ device.getDeviceUUID());
			}
		}

		// When no device owner was found, users without devices are not visited at all.
		if (!CollectionUtils.isEmpty(existingUserIDList)) {
			List<User> usersNotConnectedToDevice = userDao
					.getUsersNotConnectedToDevice(cloudId, existingUserIDList);
			for (User user : usersNotConnectedToDevice) {
				if (user == null) {
					continue;
				}
				// A failure for one user is logged and the loop moves on to the next user.
				try {
					if (StringUtils.isEmpty(user.getPolicyName())) {
						if (backupPolicyMappings != null) {
							String policyName = backupPolicyMappings
									.get(user.getUserName());
							if (!StringUtils.isEmpty(policyName)) {
								userDao.updateUserPolicy(cloudId, policyName,
										user.getUserId(), "backupPolicy");
							}
						}
					}

				} catch (Exception e) {
					logger.trace(" Error trying to add user "
							+ user.getUserName() + " msg " + e);
					logger.error(" Error trying to add user " + e.getMessage());
				}

			}
		}
	}

	/**
	 * Returns the storage map it used. When the map passed in is null, it fetches one, so callers
	 * can reuse the result.
	 */
	private Map<String, Long> saveDeviceOverView(int cloudId,
			Map<String, Device> devicesIdMap, Map<String, User> userMap,
			Map<String, Long> existingStorageMap, Device device, User user,
			Map<String, String> backupPolicyMappings) {

		Map<String, Long> storageMap = existingStorageMap;

		DeviceBackupOverView backupOverView = new DeviceBackupOverView();
		ObjectId userId = user.getUserId();
		ObjectId deviceId = device.getId();

		// Reads the array by position: 0 is the last successful backup time and 1 the first, both
		// in epoch milliseconds; 2 is the last status, 3 the reason and 4 the last start time.
		// Positions 3 and 4 are read only when 2 is set. Positions 5 and 6 (total and remaining
		// files) are always read, so they must be non-null.
		Object[] arr = backupBatchDao.getBackupDateHistoryElement(cloudId, "",
				userId, deviceId);
		if (arr[0] != null) {
			String lastSuccessfulBkp = getDateInFormat((Long) arr[0]);
			backupOverView.setLastSuccessfulBkp(lastSuccessfulBkp);
		}
		if (arr[1] != null) {
			String firstSuccessfulBkp = getDateInFormat((Long) arr[1]);
			backupOverView.setFirstBkpStartTime(firstSuccessfulBkp);
		}

		if (arr[2] != null) {
			backupOverView.setLastBkpStatus(arr[2].toString());
			backupOverView.setReason(arr[3].toString());
			backupOverView
					.setLastBkpStartTime(getDateInFormat((Long) arr[4]));
		}

		backupOverView.setTotalNoOfFiles(arr[5].toString());
		backupOverView.setNoOfFilesRemaining(arr[6].toString());

		if (storageMap == null) {
			storageMap = this.getStorageMapForUserDevice(cloudId, "", "",
					userMap, devicesIdMap);
		}

		if (StringUtils.isEmpty(user.getPolicyName())) {
			if (backupPolicyMappings != null) {
				String policyName = backupPolicyMappings
						.get(user.getUserName());
				if (!StringUtils.isEmpty(policyName)) {
					userDao.updateUserPolicy(cloudId, policyName, userId,
							"backupPolicy");
				}
			}
		}
		// Must match the key built in getStorageMapForUserDevice, for example device laptop and
		// user ann give laptop-ann. A pair with no entry records 0 storage.
		String key = device.getDeviceName() + "-" + user.getUserName();

		Long storageUsed = storageMap.get(key);
		if (storageUsed == null) {
			storageUsed = 0L;
		}
		backupOverView.setStorageUtilized(storageUsed);

		// Position 1 holds successful backups and position 0 successful restores. A null count
		// leaves that field unset.
		Object[] countArr = backupBatchDao.getCountForJobType(cloudId,
				deviceId, userId);
		if (countArr[1] != null) {
			backupOverView.setNoOfSuccessfulBackups((Long) countArr[1]);
		}
		if (countArr[0] != null) {
			backupOverView.setNoOfSuccessfulRestores((Long) countArr[0]);
		}
		// The summary is attached to the device before both saves, so the device update carries
		// the new summary.
		device.setDeviceBackupOverView(backupOverView);
		backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);
		deviceDao.updateDevice(cloudId, device);

		return storageMap;
	}

	/**
	 * The input is divided by 1024 and labelled MB, so it is taken as kilobytes. For 1572864, g is
	 * 1.5, giving 1.50 GB. The tests are strictly greater than 1, so 1048576 gives g equal to 1.0
	 * and is shown as 1024.00 MB.
	 */
	public static String formatFileSize(long size) {
		double m = size / 1024.0;
		double g = size / 1024.0 / 1024.0;
		double t = size / 1024.0 / 1024.0 / 1024.0;

		DecimalFormat dec = new DecimalFormat("0.00");

		String hrSize;

		if (t > 1) {
			hrSize = dec.format(t).concat(" TB");
		} else if (g > 1) {
			hrSize = dec.format(g).concat(" GB");
		} else {
			hrSize = dec.format(m).concat(" MB");
		}

		return hrSize;
	}

	/**
	 * Each row is read as [size, deviceName, userName], and a null size counts as 0. If two rows
	 * share a key, the later row replaces the earlier one.
	 */
	private Map<String, Long> getStorageMapForUserDevice(int cloudId,
			String cloudName, String userName, Map<String, User> userMap,
			Map<String, Device> devicesIdMap) {

		List<Object[]> deviceHistoryElementsList = backUpImageDao
				.getUserHistoryElement(cloudId, cloudName, userName, userMap,
						devicesIdMap);
		Map<String, Long> storageMap = new HashMap<String, Long>();
		for (Object[] object : deviceHistoryElementsList) {
			String devName = (String) object[1];
			String userNam = (String) object[2];
			Long size = (Long) object[0];
			if (size == null) {
				size = 0L;
			}
			String key = devName + "-" + userNam;
			storageMap.put(key, size);
		}

		return storageMap;
	}

	/**
	 * Turns epoch milliseconds into text in the JVM's default time zone and locale. The argument
	 * is unboxed, so it must not be null. A new formatter is made on each call.
	 */
	private String getDateInFormat(Long deviceCreatedDate) {
		SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date dateD = new Date(deviceCreatedDate);
		return df2.format(dateD);
	}
}
