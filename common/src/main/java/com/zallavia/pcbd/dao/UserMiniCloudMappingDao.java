package com.zallavia.pcbd.dao;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.UserCloudAccessControl;

/**
 * Which users may use which mini clouds (UserCloudAccessControl records), in the cloud's
 * "userCloudAccessControl" collection.
 */
@Repository
public class UserMiniCloudMappingDao extends BaseDao {

	private static final String USER_CLOUD_ACCESS_CONTROL = "userCloudAccessControl";

	/** The user's access to the mini cloud, or null. */
	public UserCloudAccessControl getMiniCloudByName(int cloudId, String cloudName, ObjectId userId,
			ObjectId miniCloudId) {
		Criteria criteria = Criteria.where("userFK").is(userId).and("miniCloudFK").is(miniCloudId);
		return mongoTemplate.findOne(new Query(criteria), UserCloudAccessControl.class,
				collection(cloudId, USER_CLOUD_ACCESS_CONTROL));
	}

	/** The accesses to the mini cloud. */
	public List<UserCloudAccessControl> getAccessControlMappingsByMiniCloud(int cloudId, String cloudName,
			ObjectId miniCloudId) {
		return mongoTemplate.find(new Query(Criteria.where("miniCloudFK").is(miniCloudId)),
				UserCloudAccessControl.class, collection(cloudId, USER_CLOUD_ACCESS_CONTROL));
	}

	/** The user's accesses. */
	public List<UserCloudAccessControl> getAccessControlMappingsByUser(int cloudId, String cloudName, ObjectId userId) {
		return mongoTemplate.find(new Query(Criteria.where("userFK").is(userId)), UserCloudAccessControl.class,
				collection(cloudId, USER_CLOUD_ACCESS_CONTROL));
	}

	/** Removes the access. */
	public void deleteUserCloudAccessControlMapping(int cloudId, String cloudName,
			UserCloudAccessControl userCloudAccessControl) {
		mongoTemplate.remove(new Query(Criteria.where("id").is(userCloudAccessControl.getId())),
				UserCloudAccessControl.class, collection(cloudId, USER_CLOUD_ACCESS_CONTROL));
	}

	/** Saves the access; a new one gets its id set. */
	public void saveUserCloudAccessControlMapping(int cloudId, String cloudName,
			UserCloudAccessControl userCloudAccessControl) {
		mongoTemplate.save(userCloudAccessControl, collection(cloudId, USER_CLOUD_ACCESS_CONTROL));
	}
}
