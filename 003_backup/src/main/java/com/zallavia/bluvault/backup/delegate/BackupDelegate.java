/*
 * Defines the backup operations, each scoped by a tenant id and name. They validate a device's
 * backup element into a list response, list a folder's children for a device ObjectId, and save
 * per-device backup statistics, with a flag for the first crawl.
 */
package com.zallavia.bluvault.backup.delegate;

import com.zallavia.paracloud.element.BackupListElement;
import com.zallavia.paracloud.element.BackupValidationElement;
import com.zallavia.paracloud.element.response.BackupListResponseElement;
import com.zallavia.pcbd.domain.Device;

import org.bson.types.ObjectId;

public interface BackupDelegate {

	BackupListResponseElement validateBackUpFiles(int tenantId, String tenantName, String deviceRegid,
			BackupValidationElement backupValidationElement, boolean complete, Device device);

	BackupListElement getChildrenByFolder(int tenantId, String tenantName, String filePath, ObjectId deviceId);

	void saveStatisticsForBackup(int tenantId, String tenantName, BackupValidationElement backupListElement,
			Device device, boolean firstCrawl);
	
		/**
		 * Takes the same arguments and returns the same type as validateBackUpFiles, so a caller
		 * can switch between the two without changing anything else.
		 */
		BackupListResponseElement validateBackUpFilesNew(int tenantId,
			String tenantName, String deviceRegid,
			BackupValidationElement backupValidationElement,
			boolean complete, Device device);

}
