package com.zallavia.pcbd.dao;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.ExternalStorageFileImage;

/**
 * The backed-up files of a device kept in external storage.
 */
@Repository
public class ExternalStorageFileImageDao extends BaseDao {

	private static final String EXTERNAL_STORAGE_FILE_IMAGE = "externalStorageFileImage";

	/** The file at that folder path and name on the device, or null. */
	public ExternalStorageFileImage getExternalStorageFileImage(int cloudId, String cloudName, String folderPath,
			String fileName, ObjectId deviceId) {
		Query query = new Query(Criteria.where("deviceId").is(deviceId).and("devicePath").is(folderPath)
				.and("fileName").is(fileName));
		return mongoTemplate.findOne(query, ExternalStorageFileImage.class,
				collection(cloudId, EXTERNAL_STORAGE_FILE_IMAGE));
	}

	/** The ids of the backup records the device's external files belong to, each once. */
	public List<Long> getBackupIdForExternalStorageFileImages(int cloudId, String cloudName, ObjectId deviceId) {
		Query query = new Query(Criteria.where("deviceId").is(deviceId));
		return mongoTemplate.find(query, ExternalStorageFileImage.class, collection(cloudId, EXTERNAL_STORAGE_FILE_IMAGE))
				.stream().map(ExternalStorageFileImage::getBackupId).filter(Objects::nonNull).distinct()
				.collect(Collectors.toList());
	}
}
