package com.zallavia.bluvault.udc.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.domain.SyncPolicy;

/**
 * The users of a cloud as the controllers see them: look-ups by name and role, the user views with
 * their mini clouds, the backup, office and sync policies assigned to users, and whether a user's
 * backups are under legal hold.
 */
@Service
public class UserManagementService {

	/** The policy type UserDao takes for backup (endpoint) policies; any other means an office policy. */
	private static final String BACKUP_POLICY_TYPE = "backup";
	private static final String OFFICE_POLICY_TYPE = "office";

	@Autowired
	private UserDao userDao;

	@Autowired
	private BackupPolicyDao backupPolicyDao;

	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;

	/** The user of the name, or null. */
	public User getUserDetails(int cloudId, String cloudName, String userName) {
		return userDao.getUserInfoByName(cloudId, cloudName, userName);
	}

	/**
	 * The view of the user of the name, with the mini clouds they have access to.
	 *
	 * @throws EmptyResultDataAccessException when there is no such user
	 */
	public UserElement getUserInfo(int cloudId, String cloudName, String userName) {
		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
		if (user == null) {
			throw new EmptyResultDataAccessException("User not found: " + userName, 1);
		}
		return toUserElement(cloudId, cloudName, user);
	}

	/** The view of the user of the name, or null when there is none. */
	public UserElement getUserElementByUserName(Cloud cloud, String userName) {
		User user = userDao.getUserInfoByName(cloud.getCloudId(), cloud.getCloudName(), userName);
		if (user == null) {
			return null;
		}
		return toUserElement(cloud.getCloudId(), cloud.getCloudName(), user);
	}

	/** The administrators, full and read-only. */
	public List<User> getAllAdmins(int cloudId, String cloudName) {
		return userDao.getAllAdmins(cloudId, cloudName);
	}

	/** The active users. */
	public List<User> getAllActiveUsers(int cloudId) {
		return userDao.getAllUsers(cloudId, "", true);
	}

	/** Every backup policy of the cloud. */
	public List<BackupPolicy> getAllBackupPolicies(int cloudId) {
		return backupPolicyDao.getAllBackupPolicies(cloudId);
	}

	/** The backup policy of the name, or null (also for no name). */
	public BackupPolicy getBackupPolicy(int cloudId, String policyName) {
		return userDao.getBackupPolicyByPolicyName(cloudId, policyName);
	}

	/** The office backup policy of the name, or null (also for no name). */
	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId, String policyName) {
		return userDao.getOfficeBackupPolicyByPolicyName(cloudId, policyName);
	}

	/** The sync policy of the name, or null (also for no name). */
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
		return userDao.getSyncPolicyByPolicyName(cloudId, policyName);
	}

	/** The names of the users assigned one of the backup policies (a list the caller may add to). */
	public List<String> getUserNamesByBackupPoliciesAdmin(int cloudId, List<String> policyNames) {
		return userNames(userDao.getAllUsersByPolicyNames(cloudId, policyNames, BACKUP_POLICY_TYPE));
	}

	/**
	 * The names of the users assigned one of the office policies as their OneDrive or Exchange
	 * policy (a list the caller may add to).
	 */
	public List<String> getUserNamesByOfficePoliciesAdmin(int cloudId, List<String> policyNames) {
		return userNames(userDao.getAllUsersByPolicyNames(cloudId, policyNames, OFFICE_POLICY_TYPE));
	}

	/**
	 * Whether the user's backups are under legal hold: their backup policy holds them, or else their
	 * office (OneDrive) policy does. False for an unknown user.
	 */
	public boolean isUserUnderLegalHoldForUserName(int cloudId, String userName) {
		User user = userDao.getUserByName(cloudId, userName);
		if (user == null) {
			return false;
		}
		BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(cloudId, user.getPolicyName());
		if (backupPolicy != null && backupPolicy.isLegalHoldEnabled()) {
			return true;
		}
		OfficeBackupPolicy officeBackupPolicy = userDao.getOfficeBackupPolicyByPolicyName(cloudId,
				user.getOneDrivePolicyName());
		return officeBackupPolicy != null && officeBackupPolicy.isLegalHoldEnabled();
	}

	/**
	 * Whether the user's backups of the cloud product (device type) are under legal hold, by the
	 * office policy that covers it: the Exchange policy for mail (Outlook, Gmail), the OneDrive policy
	 * for drives (OneDrive, SharePoint, Google Drive). False for an unknown user.
	 */
	public boolean isUserUnderLegalHoldForUserNameAndDevice(int cloudId, String userName, String deviceType) {
		User user = userDao.getUserByName(cloudId, userName);
		if (user == null) {
			return false;
		}
		boolean mail = Device.TYPE.OUTLOOK.getProduct().equalsIgnoreCase(deviceType)
				|| Device.TYPE.GMAIL.getProduct().equalsIgnoreCase(deviceType);
		String policyName = mail ? user.getExchangePolicyName() : user.getOneDrivePolicyName();
		OfficeBackupPolicy officeBackupPolicy = userDao.getOfficeBackupPolicyByPolicyName(cloudId, policyName);
		return officeBackupPolicy != null && officeBackupPolicy.isLegalHoldEnabled();
	}

	private UserElement toUserElement(int cloudId, String cloudName, User user) {
		UserElement userElement = new UserElement();
		userElement.setEmailId(user.getEmailId());
		userElement.setActive(user.isActive());
		userElement.setBackupEnabled(user.isBackupEnabled());
		userElement.setOnedriveBkpEnabled(StringUtils.isNotEmpty(user.getOneDrivePolicyName()));
		userElement.setExchangeBkpEnabled(StringUtils.isNotEmpty(user.getExchangePolicyName()));
		userElement.setMiniCloudElementList(
				miniCloudAccessControlService.getAllMiniCloudsForUser(cloudId, cloudName, user.getUserId()));
		return userElement;
	}

	private static List<String> userNames(List<User> users) {
		List<String> userNames = new ArrayList<>();
		for (User user : users) {
			if (user.getUserName() != null) {
				userNames.add(user.getUserName());
			}
		}
		return userNames;
	}
}
