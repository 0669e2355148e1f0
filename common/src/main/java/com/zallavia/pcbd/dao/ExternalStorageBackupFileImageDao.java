package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.ExternalStorageBackupFileImage;

/**
 * The deleted backup images whose files still have to be removed from external storage.
 */
@Repository
public class ExternalStorageBackupFileImageDao extends BaseDao {

	public void saveExternalStorageBackupFileImage(int cloudId, String cloudName,
			ExternalStorageBackupFileImage externalStorageBackupFileImage) {
		mongoTemplate.insert(externalStorageBackupFileImage, collection(cloudId, "externalStorageBackupFileImage"));
	}
}
