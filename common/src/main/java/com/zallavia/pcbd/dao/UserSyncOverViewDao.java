package com.zallavia.pcbd.dao;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;

/**
 * The users' sync storage use. A UserSyncOverView is saved on its own in the cloud's
 * "userSyncOverView" collection, and the copy kept in the User record that holds it (in the cloud's
 * "user" collection) is brought up to date with it.
 */
@Repository
public class UserSyncOverViewDao extends BaseDao {

	private static final String USER_SYNC_OVER_VIEW = "userSyncOverView";
	private static final String USER = "user";

	/** Saves the storage use (a new one gets its id set) and updates the user record holding it. */
	public void saveUserSyncOverViewToDB(int cloudId, UserSyncOverView userSyncOverView) {
		mongoTemplate.save(userSyncOverView, collection(cloudId, USER_SYNC_OVER_VIEW));
		mongoTemplate.updateMulti(holders(userSyncOverView), new Update().set("userSyncOverView", userSyncOverView),
				User.class, collection(cloudId, USER));
	}

	/** Removes the saved storage use (an unsaved one has none) and drops it from the user record holding it. */
	public void removeUserSyncOverViewToDB(int cloudId, UserSyncOverView userSyncOverView) {
		if (userSyncOverView.getId() == null) {
			return;
		}
		mongoTemplate.remove(new Query(Criteria.where("id").is(userSyncOverView.getId())), UserSyncOverView.class,
				collection(cloudId, USER_SYNC_OVER_VIEW));
		mongoTemplate.updateMulti(holders(userSyncOverView), new Update().unset("userSyncOverView"), User.class,
				collection(cloudId, USER));
	}

	/** The user records holding this storage use. */
	private static Query holders(UserSyncOverView userSyncOverView) {
		return new Query(Criteria.where("userSyncOverView.id").is(userSyncOverView.getId()));
	}
}
