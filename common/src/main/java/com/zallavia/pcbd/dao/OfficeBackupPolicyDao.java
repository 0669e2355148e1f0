package com.zallavia.pcbd.dao;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.OfficeBackupPolicy;

/**
 * The backup policies of a cloud's office products (OneDrive, Outlook, SharePoint).
 */
@Repository
public class OfficeBackupPolicyDao extends BaseDao {

	public List<OfficeBackupPolicy> loadAllOneDriveBackupPolicies(int cloudId) {
		return mongoTemplate.findAll(OfficeBackupPolicy.class, collection(cloudId, "officeBackupPolicy"));
	}
}
