package com.zallavia.pcbd.dao;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.UsersSharedFile;

/**
 * The files shared with each user (UsersSharedFile records), in the cloud's "usersSharedFile"
 * collection.
 */
@Repository
public class UsersSharedFileDao extends BaseDao {

	private static final String USERS_SHARED_FILE = "usersSharedFile";

	/** The files shared with the user. */
	public List<UsersSharedFile> getUsersSharedFile(int cloudId, String userName) {
		return mongoTemplate.find(new Query(Criteria.where("userName").is(userName)), UsersSharedFile.class,
				collection(cloudId, USERS_SHARED_FILE));
	}

	/** Removes the shares that came from the shared file. */
	public void removeUsersSharedFileBySharedFileImageId(int cloudId, ObjectId sharedFileImageId) {
		mongoTemplate.remove(new Query(Criteria.where("sharedFileImageId").is(sharedFileImageId)),
				UsersSharedFile.class, collection(cloudId, USERS_SHARED_FILE));
	}
}
