package com.zallavia.pcbd.dao;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.PushNotification;

/**
 * The notifications kept for users, one per action code and path (the path is held in
 * actionByUserName).
 */
@Repository
public class PushNotificationDao extends BaseDao {

	private static final String PUSH_NOTIFICATION = "pushNotification";

	/** The notification of that action code for the path, or null. */
	public PushNotification getNotificationsForStatus(int cloudId, int action, String path) {
		Query query = new Query(Criteria.where("action").is(action).and("actionByUserName").is(path));
		return mongoTemplate.findOne(query, PushNotification.class, collection(cloudId, PUSH_NOTIFICATION));
	}

	/** Saves the notification as the given user's: a new one is added, a loaded one rewritten. */
	public void saveNotification(int cloudId, String userName, PushNotification pushNotification) {
		pushNotification.setUserName(userName);
		mongoTemplate.save(pushNotification, collection(cloudId, PUSH_NOTIFICATION));
	}

	/** The user's notifications, newest first. */
	public List<PushNotification> getNotificationsForUser(int cloudId, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName))
				.with(Sort.by(Sort.Direction.DESC, "timestamp"));
		return mongoTemplate.find(query, PushNotification.class, collection(cloudId, PUSH_NOTIFICATION));
	}
}
