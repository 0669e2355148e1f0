package com.zallavia.pcbd.dao;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * The folders users include in or exclude from backup (records with userName and folderType
 * INCLUSION or EXCLUSION).
 */
@Repository
public class UserDefinedFoldersDao extends BaseDao {

	/** Removes the user's folders of that type. */
	public void deleteUserDefinedFoldersForUser(int cloudId, String cloudName, String userName, String folderType) {
		Query query = new Query(Criteria.where("userName").is(userName).and("folderType").is(folderType));
		mongoTemplate.remove(query, collection(cloudId, "userDefinedFolders"));
	}
}
