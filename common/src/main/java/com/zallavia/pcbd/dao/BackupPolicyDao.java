/*
 * Reads a cloud's backup policies from its own "backupPolicy_<cloudId>" collection, either one
 * matched by policyName or all of them.
 */
package com.zallavia.pcbd.dao;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackupPolicy;

/**
 * The backup policies of a cloud, by name.
 */
@Repository
public class BackupPolicyDao extends BaseDao {

	private static final String BACKUP_POLICY = "backupPolicy";

	/** The policy of that name, or null. */
	public BackupPolicy getBackupPolicy(int cloudId, String cloudName, String policyName) {
		Query query = new Query(Criteria.where("policyName").is(policyName));
		// When several policies share the name, findOne returns the first match, in no set order.
		return mongoTemplate.findOne(query, BackupPolicy.class, collection(cloudId, BACKUP_POLICY));
	}

	public List<BackupPolicy> getAllBackupPolicies(int cloudId) {
		// An empty list when the cloud has no policies.
		return mongoTemplate.findAll(BackupPolicy.class, collection(cloudId, BACKUP_POLICY));
	}
}
