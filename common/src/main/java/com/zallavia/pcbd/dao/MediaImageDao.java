package com.zallavia.pcbd.dao;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.MediaImage;

/**
 * The media files (pictures, music, videos) of a cloud, one MediaImage record per file name, in
 * the cloud's "mediaImage" collection.
 */
@Repository
public class MediaImageDao extends BaseDao {

	private static final String MEDIA_IMAGE = "mediaImage";

	/** The record of the file name, or null. */
	public MediaImage getMediaImageForFile(int cloudId, String cloudName, String fileName) {
		return mongoTemplate.findOne(new Query(Criteria.where("fileName").is(fileName)), MediaImage.class,
				collection(cloudId, MEDIA_IMAGE));
	}

	/** Saves the record; a new record gets its id set. */
	public void saveImage(int cloudId, String cloudName, MediaImage mediaImage) {
		mongoTemplate.save(mediaImage, collection(cloudId, MEDIA_IMAGE));
	}

	/** The records whose file names are among the given ones. */
	public List<MediaImage> getFilesAlreadyPresentFromUploadList(int cloudId, String cloudName, List<String> fileNames) {
		return mongoTemplate.find(new Query(Criteria.where("fileName").in(fileNames)), MediaImage.class,
				collection(cloudId, MEDIA_IMAGE));
	}

	/** Removes the record. */
	public void removeEntryFromTable(int cloudId, String cloudName, MediaImage mediaImage) {
		mongoTemplate.remove(new Query(Criteria.where("id").is(mediaImage.getId())), MediaImage.class,
				collection(cloudId, MEDIA_IMAGE));
	}

	/** The records of the media type ("picture", "music" or "video"). */
	public List<MediaImage> getAllMediaForMediaType(int cloudId, String cloudName, String mediaType) {
		return mongoTemplate.find(new Query(Criteria.where("mediaType").is(mediaType)), MediaImage.class,
				collection(cloudId, MEDIA_IMAGE));
	}
}
