package com.zallavia.pcbd.dao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * What every DAO shares: the one MongoTemplate, and the per-tenant collection names that keep
 * each cloud's records apart.
 */
public abstract class BaseDao {

	@Autowired
	protected MongoTemplate mongoTemplate;

	/** The collection holding the given cloud's records of one kind, e.g. "backUpImage_3". */
	protected static String collection(int cloudId, String name) {
		return name + "_" + cloudId;
	}
}
