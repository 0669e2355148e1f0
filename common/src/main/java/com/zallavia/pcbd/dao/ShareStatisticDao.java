/*
 * Appends ShareStatistic records to a per-cloud collection, one insert per call.
 */
package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.ShareStatistic;

/**
 * The file-share records clients send, per cloud.
 */
@Repository
public class ShareStatisticDao extends BaseDao {

	public void saveShareStatistic(int cloudId, String cloudName, ShareStatistic shareStatistic) {
		// Insert adds a new record rather than saving over one; only the cloud id picks the
		// collection.
		mongoTemplate.insert(shareStatistic, collection(cloudId, "shareStatistic"));
	}
}
