package com.zallavia.pcsd.dao;

import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.dao.DataAccessException;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.dao.BaseDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.FileInfo;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;

/**
 * What the sync upload and download need beside the sync records' own DAO: single sync records
 * (BackUpImage, in the cloud's "backUpImage" collection) by id, the cloud's mini clouds (its
 * "miniCloud" collection), and the file info of each upload. File info is saved with the cloud
 * name only, so it is kept in one "fileInfo" collection; its id is that of the sync record.
 */
@Repository
public class SyncFileDao extends BaseDao {

	private static final String BACK_UP_IMAGE = "backUpImage";
	private static final String MINI_CLOUD = "miniCloud";
	private static final String FILE_INFO = "fileInfo";

	/** All the cloud's mini clouds. */
	public List<MiniCloud> getAllMiniClouds(int cloudId) {
		return mongoTemplate.findAll(MiniCloud.class, collection(cloudId, MINI_CLOUD));
	}

	/** The mini cloud of the name (matched without regard to case), or null. */
	public MiniCloud getMiniCloudByName(int cloudId, String miniCloudName) {
		if (miniCloudName == null) {
			return null;
		}
		Criteria criteria = Criteria.where("miniCloudName").regex("^" + Pattern.quote(miniCloudName) + "$", "i");
		return mongoTemplate.findOne(new Query(criteria), MiniCloud.class, collection(cloudId, MINI_CLOUD));
	}

	/**
	 * The sync record with the id, or null. Outside a mini cloud it must be the user's record.
	 */
	public BackUpImage getSyncFileForId(int cloudId, String id, User user, MiniCloud miniCloud) {
		if (id == null || !ObjectId.isValid(id)) {
			return null;
		}
		Criteria criteria = Criteria.where("id").is(new ObjectId(id)).and("sync").is(true);
		if (miniCloud == null && user != null) {
			criteria.and("userName").is(user.getUserName());
		}
		return mongoTemplate.findOne(new Query(criteria), BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	/** The sync record with the id, or null. */
	public BackUpImage getBackUpImageByObjectId(int cloudId, String id, MiniCloud miniCloud) {
		if (id == null || !ObjectId.isValid(id)) {
			return null;
		}
		Criteria criteria = Criteria.where("id").is(new ObjectId(id)).and("sync").is(true);
		return mongoTemplate.findOne(new Query(criteria), BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	/** Removes the sync record with the id (an upload that could not be completed). */
	public void removeSyncBackUpImageFile(int cloudId, String id) {
		if (id == null || !ObjectId.isValid(id)) {
			return;
		}
		mongoTemplate.remove(new Query(Criteria.where("id").is(new ObjectId(id))), BackUpImage.class,
				collection(cloudId, BACK_UP_IMAGE));
	}

	/** Saves the upload's file info; false when it could not be saved. */
	public boolean saveFileInfoForSync(FileInfo fileInfo, String cloudName, String gatewayName) {
		try {
			mongoTemplate.save(fileInfo, FILE_INFO);
			return true;
		} catch (DataAccessException e) {
			return false;
		}
	}
}
