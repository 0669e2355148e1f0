package com.zallavia.pcbd.dao;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * The daily backup overview records of users and devices (records with userName and deviceUUID),
 * removed with their user or device.
 */
@Repository
public class DailyUserBackupOverviewDao extends BaseDao {

	private static final String DAILY_USER_BACKUP_OVERVIEW = "dailyUserBackupOverview";

	public void deleteDailyUserBackupOverviewByUserName(int cloudId, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName));
		mongoTemplate.remove(query, collection(cloudId, DAILY_USER_BACKUP_OVERVIEW));
	}

	public void deleteDailyUserBackupOverviewByDeviceUUID(int cloudId, String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
		mongoTemplate.remove(query, collection(cloudId, DAILY_USER_BACKUP_OVERVIEW));
	}
}
