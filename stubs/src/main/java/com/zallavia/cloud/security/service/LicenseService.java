package com.zallavia.cloud.security.service;

import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeviceBackupOverView;

/**
 * STAND-IN for the licence server. It ALWAYS REFUSES: every licence check answers with the
 * refusal status 1509 and every quota question answers "limit reached"; no setting, date or
 * argument makes it accept. Beside the refusal it hands out the cloud's record (global
 * collection "cloud", matched on cloudName) and the cloud's settings, read where every other part
 * reads them (CloudSettingsService: cloud.&lt;cloudId&gt;.* else cloud.default.*).
 */
@Service
public class LicenseService {

	/** The status of a refused licence (1500 would be a valid one). */
	public static final int LICENSE_REFUSED = 1509;

	private static final String CLOUD_COLLECTION = "cloud";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CloudSettingsService cloudSettingsService;

	/** Refuses the licence; the answer carries the cloud's record. */
	public CloudLicenseTo validateLicense(String cloudName) {
		return new CloudLicenseTo(LICENSE_REFUSED, getCloudDetails(cloudName));
	}

	/** Refuses the licence and its storage restrictions; the answer carries the cloud's record. */
	public CloudLicenseTo validateLicenseAndStorageRestrictions(String cloudName) {
		return new CloudLicenseTo(LICENSE_REFUSED, getCloudDetails(cloudName));
	}

	/**
	 * The cloud's record, its name matched ignoring case; when none is stored, a Cloud with that
	 * name and no id.
	 */
	public Cloud getCloudDetails(String cloudName) {
		Cloud cloud = null;
		if (cloudName != null) {
			Pattern name = Pattern.compile("^" + Pattern.quote(cloudName) + "$", Pattern.CASE_INSENSITIVE);
			cloud = mongoTemplate.findOne(new Query(Criteria.where("cloudName").regex(name)), Cloud.class,
					CLOUD_COLLECTION);
		}
		if (cloud == null) {
			cloud = new Cloud();
			cloud.setCloudName(cloudName);
		}
		return cloud;
	}

	/** The cloud's record with that id, or null when none is stored. */
	public Cloud getCloudByCloudId(int cloudId) {
		return mongoTemplate.findOne(new Query(Criteria.where("cloudId").is(cloudId)), Cloud.class,
				CLOUD_COLLECTION);
	}

	/** The licensed disk space of the cloud in MB: none, the limit is always reached. */
	public long getCloudDiskSpaceLimit(String cloudName) {
		return 0L;
	}

	/** Whether storing fileSizeInMb more would pass the user's licensed storage: always reached. */
	public boolean isUserStorageLimitReached(int cloudId, double fileSizeInMb, String userName,
			DeviceBackupOverView deviceBackupOverView) {
		return true;
	}

	/**
	 * The cloud's settings (the callers read the rows per report page and whether only ransomware
	 * alerts are listed): those of CloudSettingsService, not answers of the stand-in's own.
	 */
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		return cloudSettingsService.getCloudPropertyElement(cloudId);
	}
}
