package com.zallavia.bluvault.udc.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zallavia.bluvault.udc.dto.DeleteDto;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

/**
 * Removes backed-up items of cloud-service accounts (Gmail, Google Drive, Outlook, OneDrive,
 * SharePoint) from the backup catalogue when a user deletes them.
 */
@Service
public class DataAgingService {

	private static final Logger logger = LogManager.getLogger(DataAgingService.class);

	@Autowired
	private DeviceDao deviceDao;

	@Autowired
	private BackUpImageDao backUpImageDao;

	/**
	 * Deletes the item with the request's backup id from the device's backup records: a folder with
	 * all its revisions and everything below it, a mail (Gmail, Outlook) as the one record, any
	 * other file with all its revisions. The device's backup size shrinks by their size. Unknown
	 * devices and items are left alone.
	 */
	public void deleteDetailsFromUserAndDevice(int cloudId, DeleteDto deleteDto) {
		String cloudName = deleteDto.getCloudName();
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, cloudName, deleteDto.getDeviceUUID());
		if (device == null) {
			logger.debug("no device " + deleteDto.getDeviceUUID() + " to delete from");
			return;
		}
		BackUpImage item = backUpImageDao.getBackupImageByObjId(device, deleteDto.getBackUpId(), cloudId);
		if (item == null) {
			logger.debug("no backup record " + deleteDto.getBackUpId() + " on device " + device.getDeviceUUID());
			return;
		}
		List<BackUpImage> records = new ArrayList<>();
		if (deleteDto.getType() == DeleteDto.TYPE.FOLDER) {
			records.addAll(backUpImageDao.getVersions(cloudId, cloudName, item.getFileName(), item.getDevicePath(),
					device, false));
			records.addAll(backUpImageDao.getAllVersionsOfChildren(cloudId, cloudName, folderPath(item),
					device.getId()));
		} else if (Device.TYPE.GMAIL.getProduct().equalsIgnoreCase(device.getDeviceType())
				|| Device.TYPE.OUTLOOK.getProduct().equalsIgnoreCase(device.getDeviceType())) {
			records.add(item);
		} else {
			records.addAll(backUpImageDao.getVersions(cloudId, cloudName, item.getFileName(), item.getDevicePath(),
					device, false));
		}
		List<ObjectId> ids = new ArrayList<>();
		long size = 0;
		for (BackUpImage record : records) {
			if (!ids.contains(record.getId())) {
				ids.add(record.getId());
				size += record.getSize();
			}
		}
		logger.debug(deleteDto.getUserName() + " deletes " + ids.size() + " backup records of device "
				+ device.getDeviceUUID());
		backUpImageDao.bulkDeleteBackupFiles(cloudId, cloudName, ids, device, null);
		deviceDao.updateSizeDeviceBackupOverView(cloudId, device.getDeviceUUID(), -size, null);
	}

	/** The device path of what lies inside the folder record. */
	private static String folderPath(BackUpImage folder) {
		String parent = folder.getDevicePath();
		if (StringUtils.isEmpty(parent)) {
			return folder.getFileName();
		}
		return parent + "/" + folder.getFileName();
	}
}
