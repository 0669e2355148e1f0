/*
 * Stores device backup overviews, each cloud's in its own collection, e.g.
 * "deviceBackupOverView_3".
 */
package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.DeviceBackupOverView;

/**
 * The backup overviews built for devices.
 */
@Repository
public class BackupOverViewDao extends BaseDao {

	public void saveDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView) {
		// insert never replaces: each call adds a record, and one whose id is already stored is
		// refused.
		mongoTemplate.insert(deviceBackupOverView, collection(cloudId, "deviceBackupOverView"));
	}
}
