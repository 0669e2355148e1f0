package com.zallavia.pcbd.dao;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.CloudProperties;

/**
 * Per-cloud settings kept with the cloud.
 */
@Repository
public class CloudDao extends BaseDao {

	/** The cloud's properties, or null when it has none. */
	public CloudProperties getCloudProperties(int cloudId) {
		return mongoTemplate.findOne(new Query(), CloudProperties.class, collection(cloudId, "cloudProperties"));
	}
}
