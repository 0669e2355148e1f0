package com.zallavia.pcbd.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * The backup policy set aside for each user name (records with userName and policyName), applied
 * to users who have no policy yet.
 */
@Repository
public class UserBackupPolicyMappingDao extends BaseDao {

	/** User name to policy name, for every mapping of the cloud. */
	public Map<String, String> getAllMappings(int cloudId) {
		List<Document> mappings = mongoTemplate.find(new Query(), Document.class,
				collection(cloudId, "userBackupPolicyMapping"));
		Map<String, String> policyByUser = new HashMap<>();
		for (Document mapping : mappings) {
			String userName = mapping.getString("userName");
			if (userName != null) {
				policyByUser.put(userName, mapping.getString("policyName"));
			}
		}
		return policyByUser;
	}
}
