package com.zallavia.pcbd.dao;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.pcbd.domain.SharedFileImageHistory;

/**
 * Files shared by link (SharedFileImage) and the log of their downloads (SharedFileImageHistory).
 * The callers know only the cloud name, so both are kept in one collection each ("sharedFileImage",
 * "sharedFileImageHistory") and told apart by the records' cloud name.
 */
@Repository
public class SharedFileImageDao extends BaseDao {

	private static final String SHARED_FILE_IMAGE = "sharedFileImage";
	private static final String SHARED_FILE_IMAGE_HISTORY = "sharedFileImageHistory";

	/** The cloud's shared file with the four link keys, or null. */
	public SharedFileImage getSharedFileImage(String cloudName, String key12, String key14, String key18,
			String key20) {
		Criteria criteria = Criteria.where("cloudName").is(cloudName).and("key12").is(key12).and("key14").is(key14)
				.and("key18").is(key18).and("key20").is(key20);
		return mongoTemplate.findOne(new Query(criteria), SharedFileImage.class, SHARED_FILE_IMAGE);
	}

	/** The shared file of any cloud with the four link keys, or null. */
	public SharedFileImage getSharedFileImageByKeys(String key12, String key14, String key18, String key20) {
		Criteria criteria = Criteria.where("key12").is(key12).and("key14").is(key14).and("key18").is(key18)
				.and("key20").is(key20);
		return mongoTemplate.findOne(new Query(criteria), SharedFileImage.class, SHARED_FILE_IMAGE);
	}

	/** The cloud's shared file of the path and name (shared by the user, when a user name is given), or null. */
	public SharedFileImage getSharedFileImageByCloud(String cloudName, String userName, String fileName,
			String devicePath) {
		Criteria criteria = Criteria.where("cloudName").is(cloudName).and("fileName").is(fileName).and("devicePath")
				.is(devicePath);
		if (userName != null && !userName.isEmpty()) {
			criteria.and("userName").is(userName);
		}
		return mongoTemplate.findOne(new Query(criteria), SharedFileImage.class, SHARED_FILE_IMAGE);
	}

	/** Removes the shared file. */
	public void deleteFileImage(SharedFileImage sharedFileImage) {
		mongoTemplate.remove(new Query(Criteria.where("id").is(sharedFileImage.getId())), SharedFileImage.class,
				SHARED_FILE_IMAGE);
	}

	/** Records one access to a shared file. */
	public void saveShareAH(SharedFileImageHistory sharedFileImageHistory) {
		mongoTemplate.insert(sharedFileImageHistory, SHARED_FILE_IMAGE_HISTORY);
	}
}
