/*
 * Appends LoginStatistic records to a per-cloud collection, one insert per call.
 */
package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.LoginStatistic;

/**
 * The sign-in records clients send, per cloud.
 */
@Repository
public class LoginStatisticDao extends BaseDao {

	public void saveLoginStatistic(int cloudId, String cloudName, LoginStatistic statistic) {
		// Insert adds a new record rather than saving over one; only the cloud id picks the
		// collection.
		mongoTemplate.insert(statistic, collection(cloudId, "loginStatistic"));
	}
}
