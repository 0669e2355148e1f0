package com.zallavia.cloud.security.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;

/**
 * STAND-IN for the licence server's device and user checks. A device is valid (status 1500) when
 * the token's AuthorizationTokens record names a device (deviceUUID) whose Device record is stored
 * for that cloud ("device_<cloudId>"); else the status is 1509. Every licence-type or quota
 * answer refuses (1509), whatever the settings or arguments.
 */
@Service
public class DeviceAndUserSecurityService {

	/** The status of a valid device. */
	private static final int DEVICE_VALID = 1500;
	/** The status of an unknown device, and of every refused licence or quota question. */
	private static final int REFUSED = LicenseService.LICENSE_REFUSED;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private AuthorizationService authorizationService;

	/** Checks the device the token was issued to; the answer carries its record when valid. */
	public DeviceStatusTo validateDevice(int cloudId, String cloudName, String token, Cloud cloud) {
		Device device = null;
		AuthorizationTokens tokenRecord = authorizationService.getTokenDetailsForToken(cloudId, cloudName, token);
		if (tokenRecord != null && tokenRecord.getDeviceUUID() != null) {
			device = mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(tokenRecord.getDeviceUUID())),
					Device.class, "device_" + cloudId);
		}
		return new DeviceStatusTo(device != null ? DEVICE_VALID : REFUSED, device);
	}

	/** Checks the device the token was issued to, before a backup: the same check as validateDevice. */
	public DeviceStatusTo validateDeviceForBackup(int cloudId, String cloudName, String token, Cloud cloud) {
		return validateDevice(cloudId, cloudName, token, cloud);
	}

	/** Whether the licence allows the cloud's mini clouds: refused. */
	public int validateMiniCloudRestrictions(int cloudId, String cloudName, Cloud cloud) {
		return REFUSED;
	}
}
