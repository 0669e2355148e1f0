package com.zallavia.paracloud.constant;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Per-cloud settings from the settings file. A value is read from {@code cloud.<cloudId>.<name>}
 * and, when the cloud has none, from {@code cloud.default.<name>}. Folder values may hold the
 * token {@code {cloudName}}, which is replaced by the cloud's name.
 */
@Component
public class CloudConfigRegistry {

	private static final String DEFAULT_SECTION = "default";

	private static volatile CloudConfig defaultConfig;

	private final Environment environment;

	public CloudConfigRegistry(Environment environment) {
		this.environment = environment;
		defaultConfig = new CloudConfig(environment, DEFAULT_SECTION);
	}

	/** The settings of one cloud. */
	public CloudConfig get(int cloudId) {
		return new CloudConfig(environment, String.valueOf(cloudId));
	}

	/**
	 * The settings of the default section, for helpers that are called without a cloud id. Set
	 * when the application starts.
	 */
	public static CloudConfig getDefaultConfig() {
		return defaultConfig;
	}

	/** The settings of one cloud, read from the environment at each call. */
	public static class CloudConfig {

		private static final String CLOUD_NAME_TOKEN = "{cloudName}";

		private final Environment environment;
		private final String section;

		CloudConfig(Environment environment, String section) {
			this.environment = environment;
			this.section = section;
		}

		private String value(String name) {
			String value = environment.getProperty("cloud." + section + "." + name);
			if (value == null) {
				value = environment.getRequiredProperty("cloud." + DEFAULT_SECTION + "." + name);
			}
			return value.trim();
		}

		private String folder(String name, String cloudName) {
			return value(name).replace(CLOUD_NAME_TOKEN, cloudName);
		}

		private boolean flag(String name) {
			return Boolean.parseBoolean(value(name));
		}

		/** The folder holding the scripts the server runs. */
		public String getPropertyFileValueScriptsBinDir() {
			return value("scriptsBinDir");
		}

		/** The folder of the cloud's synced files (ends with a separator). */
		public String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {
			return folder("zallaviaFolderBasePath", cloudName);
		}

		/** The folder of the cloud's backed-up files (ends with a separator). */
		public String getPropertyFileValueZallaviaBackupFolderBasePath(String cloudName) {
			return folder("zallaviaBackupFolderBasePath", cloudName);
		}

		/** The folder of the cloud's media files (ends with a separator). */
		public String getPropertyFileValueZallaviaMediaFolderBasePath(String cloudName) {
			return folder("zallaviaMediaFolderBasePath", cloudName);
		}

		/** The folder of the cloud's thumbnails (ends with a separator). */
		public String getPropertyFileValueZallaviaThumbnailsBasePath(String cloudName) {
			return folder("zallaviaThumbnailsBasePath", cloudName);
		}

		/** The folder where files uploaded through the portal wait (ends with a separator). */
		public String getPropertyFileValueDefaultUploadPath(String cloudName) {
			return folder("defaultUploadPath", cloudName);
		}

		/** Comma-separated file extensions kept out of the search index. */
		public String getSearchExclusionExtName() {
			return value("searchExclusionExtName");
		}

		/** Comma-separated names of policies under which no backup may run. */
		public String getNoBackupPolicyName() {
			return value("noBackupPolicyName");
		}

		public int getMaxRetryForChunkUpdate() {
			return Integer.parseInt(value("maxRetryForChunkUpdate"));
		}

		/** The delay, in milliseconds, of batched database writes. */
		public long getPGWriteDelayTime() {
			return Long.parseLong(value("pgWriteDelayTime"));
		}

		/** The number of rows of one page of a report. */
		public int getReportDisplayRecords() {
			return Integer.parseInt(value("reportDisplayRecords"));
		}

		/** The address of the central server that stores device logs. */
		public String getPropertyFileValueParacloudUrl() {
			return value("paracloudUrl");
		}

		/** Whether the central server is reached over plain http. */
		public boolean isHttpEnabled() {
			return flag("httpEnabled");
		}

		/** Whether read-only administrators may restore every device. */
		public boolean getPropertyFileValueAllowAdminToRestoreAll() {
			return flag("allowAdminToRestoreAll");
		}

		/** Whether files already stored are looked up before a backup (deduplication). */
		public boolean getPropertyFileValueIsCrawlEnabled() {
			return flag("crawlEnabled");
		}

		public boolean isBrevityLogging() {
			return flag("brevityLogging");
		}

		public boolean isMultiTenancy() {
			return flag("multiTenancy");
		}

		public boolean isReadPreferenceFromSecondary() {
			return flag("readPreferenceFromSecondary");
		}

		public boolean isValidateAuthToken() {
			return flag("validateAuthToken");
		}
	}
}
