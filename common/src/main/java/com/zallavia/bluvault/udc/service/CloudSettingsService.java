package com.zallavia.bluvault.udc.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.CloudPropertyElement;

/**
 * The settings of a cloud (tenant): report paging and link lifetime, ransomware detection
 * thresholds, antivirus scan size, restore rights and zip download limits. Like the other
 * per-cloud settings they are read from {@code cloud.<cloudId>.<name>} and, when the cloud has
 * none, from {@code cloud.default.<name>}.
 */
@Service
public class CloudSettingsService {

	private static final String DEFAULT_SECTION = "default";

	@Autowired
	private Environment environment;

	@Autowired
	private CloudConfigRegistry registry;

	/** The cloud's settings. */
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		CloudPropertyElement element = new CloudPropertyElement();
		element.setReportRows(registry.get(cloudId).getReportDisplayRecords());
		element.setNoOfMinutesToKeepReports(Integer.parseInt(value(cloudId, "noOfMinutesToKeepReports")));
		element.setOnlyRansomewarepossibilities(
				Boolean.parseBoolean(value(cloudId, "onlyRansomwarePossibilities")));
		element.setRansomwareDetectionFilesCount(Long.parseLong(value(cloudId, "ransomwareDetectionFilesCount")));
		element.setRansomwareDetectionPercentage(
				Integer.parseInt(value(cloudId, "ransomwareDetectionPercentage")));
		element.setMaxSizeAllowedForscanInMB(Double.parseDouble(value(cloudId, "maxSizeAllowedForScanInMB")));
		element.setOverridePolicySettings(Boolean.parseBoolean(value(cloudId, "overridePolicySettings")));
		element.setCanAdminRestoreAll(Boolean.parseBoolean(value(cloudId, "canAdminRestoreAll")));
		element.setAllowEndUserTocontrolRestore(
				Boolean.parseBoolean(value(cloudId, "allowEndUserToControlRestore")));
		element.setRestoreBlockedDevices(Boolean.parseBoolean(value(cloudId, "restoreBlockedDevices")));
		element.setSizeAllowedForZipDownloadInMB(Long.parseLong(value(cloudId, "sizeAllowedForZipDownloadInMB")));
		element.setNoOfFilesAllowedForZipDownload(
				Long.parseLong(value(cloudId, "noOfFilesAllowedForZipDownload")));
		element.setNoOfFoldersAllowedForZipDownload(
				Long.parseLong(value(cloudId, "noOfFoldersAllowedForZipDownload")));
		return element;
	}

	/** The cloud's value of the setting, else the default one. */
	private String value(int cloudId, String name) {
		String value = environment.getProperty("cloud." + cloudId + "." + name);
		if (value == null) {
			value = environment.getRequiredProperty("cloud." + DEFAULT_SECTION + "." + name);
		}
		return value.trim();
	}
}
