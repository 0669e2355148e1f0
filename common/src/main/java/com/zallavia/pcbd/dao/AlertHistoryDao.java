package com.zallavia.pcbd.dao;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.AlertHistory;
import com.zallavia.pcbd.domain.Device;

/**
 * The alerts raised when backups and restores start, removed with their user or device.
 */
@Repository
public class AlertHistoryDao extends BaseDao {

	private static final String ALERT_HISTORY = "alertHistory";

	/** Removes the alerts of the user. */
	public void deleteAlertHistoryForUser(int cloudId, String cloudName, String userName) {
		Query query = new Query(Criteria.where("user.userName").is(userName));
		mongoTemplate.remove(query, AlertHistory.class, collection(cloudId, ALERT_HISTORY));
	}

	/** Removes the alerts of the device. */
	public void deleteAlertHistoryForDevice(int cloudId, Device device) {
		Query query = new Query(Criteria.where("device.deviceUUID").is(device.getDeviceUUID()));
		mongoTemplate.remove(query, AlertHistory.class, collection(cloudId, ALERT_HISTORY));
	}

	/** Stores an alert. */
	public void saveAlertHistory(int cloudId, String cloudName, AlertHistory alertHistory) {
		mongoTemplate.insert(alertHistory, collection(cloudId, ALERT_HISTORY));
	}
}
