package com.zallavia.cloud.security.to;

import com.zallavia.pcbd.domain.Cloud;

/**
 * STAND-IN for the licence server's answer: the licence status of a cloud (1500 would mean
 * licensed; the stand-in LicenseService never gives it) and the cloud's record.
 */
public class CloudLicenseTo {

	private final int cloudLicenseStatus;
	private final Cloud cloud;

	public CloudLicenseTo(int cloudLicenseStatus, Cloud cloud) {
		this.cloudLicenseStatus = cloudLicenseStatus;
		this.cloud = cloud;
	}

	public int getCloudLicenseStatus() {
		return cloudLicenseStatus;
	}

	public Cloud getCloud() {
		return cloud;
	}
}
