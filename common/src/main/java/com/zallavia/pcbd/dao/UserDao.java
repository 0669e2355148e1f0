package com.zallavia.pcbd.dao;

import java.util.Collection;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.domain.SyncPolicy;

/**
 * The users of a cloud, looked up by name, role and assigned policy, and the policies a user's
 * assignment names.
 */
@Repository
public class UserDao extends BaseDao {

	private static final String USER = "user";
	private static final String BACKUP_POLICY = "backupPolicy";
	private static final String OFFICE_BACKUP_POLICY = "officeBackupPolicy";
	private static final String SYNC_POLICY = "syncPolicy";

	/** The policy type of the backup (endpoint) policies; every other type is an office policy. */
	private static final String BACKUP_POLICY_TYPE = "backup";

	/** The administrators: full and read-only. */
	public List<User> getAllAdmins(int cloudId, String cloudName) {
		Query query = new Query(new Criteria().orOperator(Criteria.where("admin").is(true),
				Criteria.where("readOnlyAdmin").is(true)));
		return mongoTemplate.find(query, User.class, collection(cloudId, USER));
	}

	/** The users who are no administrator of either kind. */
	public List<User> getUsers(int cloudId, String cloudName) {
		Query query = new Query(Criteria.where("admin").ne(true).and("readOnlyAdmin").ne(true));
		return mongoTemplate.find(query, User.class, collection(cloudId, USER));
	}

	/** Every user of the cloud, or only the active ones when activeOnly is set. */
	public List<User> getAllUsers(int cloudId, String cloudName, boolean activeOnly) {
		Query query = new Query();
		if (activeOnly) {
			query.addCriteria(Criteria.where("active").is(true));
		}
		return mongoTemplate.find(query, User.class, collection(cloudId, USER));
	}

	public User getUserByName(int cloudId, String userName) {
		return findByUserName(cloudId, userName);
	}

	public User getUserByUserName(int cloudId, String userName) {
		return findByUserName(cloudId, userName);
	}

	public User getUserInfoByName(int cloudId, String userName) {
		return findByUserName(cloudId, userName);
	}

	public User getUserInfoByName(int cloudId, String cloudName, String userName) {
		return findByUserName(cloudId, userName);
	}

	public void saveUser(int cloudId, String cloudName, User user) {
		mongoTemplate.save(user, collection(cloudId, USER));
	}

	/** The users whose ids are not in the list. */
	public List<User> getUsersNotConnectedToDevice(int cloudId, List<ObjectId> userIds) {
		Query query = new Query(Criteria.where("userId").nin(userIds));
		return mongoTemplate.find(query, User.class, collection(cloudId, USER));
	}

	/** Assigns the named policy to the user; policyField "backupPolicy" is the backup policy. */
	public void updateUserPolicy(int cloudId, String policyName, ObjectId userId, String policyField) {
		if (!BACKUP_POLICY.equals(policyField)) {
			throw new IllegalArgumentException("Unknown policy field " + policyField);
		}
		Query query = new Query(Criteria.where("userId").is(userId));
		mongoTemplate.updateFirst(query, new Update().set("policyName", policyName), User.class,
				collection(cloudId, USER));
	}

	/**
	 * The users assigned one of the named policies: for the type "backup" by their backup policy,
	 * for an office policy type by their OneDrive or Exchange policy.
	 */
	public List<User> getAllUsersByPolicyNames(int cloudId, Collection<String> policyNames, String policyType) {
		Criteria criteria;
		if (BACKUP_POLICY_TYPE.equalsIgnoreCase(policyType)) {
			criteria = Criteria.where("policyName").in(policyNames);
		} else {
			criteria = new Criteria().orOperator(Criteria.where("oneDrivePolicyName").in(policyNames),
					Criteria.where("exchangePolicyName").in(policyNames));
		}
		return mongoTemplate.find(new Query(criteria), User.class, collection(cloudId, USER));
	}

	/** The users assigned the named backup policy. */
	public List<User> getUsersByBackupPolicyName(int cloudId, String policyName) {
		Query query = new Query(Criteria.where("policyName").is(policyName));
		return mongoTemplate.find(query, User.class, collection(cloudId, USER));
	}

	/** The backup policy of that name, or null when no name is given or none exists. */
	public BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName) {
		return findPolicy(cloudId, policyName, BackupPolicy.class, BACKUP_POLICY);
	}

	/** The office backup policy of that name, or null. */
	public OfficeBackupPolicy getOfficeBackupPolicyByPolicyName(int cloudId, String policyName) {
		return findPolicy(cloudId, policyName, OfficeBackupPolicy.class, OFFICE_BACKUP_POLICY);
	}

	/** The sync policy of that name, or null. */
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
		return findPolicy(cloudId, policyName, SyncPolicy.class, SYNC_POLICY);
	}

	private User findByUserName(int cloudId, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName));
		return mongoTemplate.findOne(query, User.class, collection(cloudId, USER));
	}

	private <T> T findPolicy(int cloudId, String policyName, Class<T> type, String name) {
		if (policyName == null || policyName.isEmpty()) {
			return null;
		}
		Query query = new Query(Criteria.where("policyName").is(policyName));
		return mongoTemplate.findOne(query, type, collection(cloudId, name));
	}

	/** The users with the given ids. */
	public List<User> getUsersByIds(int cloudId, Collection<ObjectId> userIds) {
		Query query = new Query(Criteria.where("userId").in(userIds));
		return mongoTemplate.find(query, User.class, collection(cloudId, USER));
	}
}
