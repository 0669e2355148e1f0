/*
 * Carries a cloud's settings as a bean with one getter and setter per field and no checks, so any
 * range or consistency rule must be enforced by the code that fills it. Every field is primitive,
 * so an unset instance reads as 0 or false throughout rather than null. A caller therefore cannot
 * tell an unset value from a real 0 or false.
 */
package com.zallavia.paracloud.element;

/**
 * The settings of a cloud (tenant): report page size, restore and download limits and the
 * ransomware detection thresholds.
 */
public class CloudPropertyElement {

	/**
	 * Report rows and minutes to keep reports are ints with no lower bound enforced here.
	 */
	private int reportRows;
	private int noOfMinutesToKeepReports;
	private boolean onlyRansomewarepossibilities;
	/**
	 * A file count (long) and a percentage (int) form two separate thresholds. Nothing here checks
	 * that the percentage stays within 0 to 100 or decides how the two combine.
	 */
	private long ransomwareDetectionFilesCount;
	private int ransomwareDetectionPercentage;
	/**
	 * The scan limit is a double in MB, while the zip download size below is a whole number of MB
	 * held as a long.
	 */
	private double maxSizeAllowedForscanInMB;
	private boolean overridePolicySettings;
	private boolean canAdminRestoreAll;
	private boolean allowEndUserTocontrolRestore;
	private boolean restoreBlockedDevices;
	private long sizeAllowedForZipDownloadInMB;
	private long noOfFilesAllowedForZipDownload;
	private long noOfFoldersAllowedForZipDownload;

	public int getReportRows() {
		return reportRows;
	}

	public void setReportRows(int reportRows) {
		this.reportRows = reportRows;
	}

	public int getNoOfMinutesToKeepReports() {
		return noOfMinutesToKeepReports;
	}

	public void setNoOfMinutesToKeepReports(int noOfMinutesToKeepReports) {
		this.noOfMinutesToKeepReports = noOfMinutesToKeepReports;
	}

	public boolean isOnlyRansomewarepossibilities() {
		return onlyRansomewarepossibilities;
	}

	public void setOnlyRansomewarepossibilities(boolean onlyRansomewarepossibilities) {
		this.onlyRansomewarepossibilities = onlyRansomewarepossibilities;
	}

	public long getRansomwareDetectionFilesCount() {
		return ransomwareDetectionFilesCount;
	}

	public void setRansomwareDetectionFilesCount(long ransomwareDetectionFilesCount) {
		this.ransomwareDetectionFilesCount = ransomwareDetectionFilesCount;
	}

	public int getRansomwareDetectionPercentage() {
		return ransomwareDetectionPercentage;
	}

	public void setRansomwareDetectionPercentage(int ransomwareDetectionPercentage) {
		this.ransomwareDetectionPercentage = ransomwareDetectionPercentage;
	}

	public double getMaxSizeAllowedForscanInMB() {
		return maxSizeAllowedForscanInMB;
	}

	public void setMaxSizeAllowedForscanInMB(double maxSizeAllowedForscanInMB) {
		this.maxSizeAllowedForscanInMB = maxSizeAllowedForscanInMB;
	}

	public boolean isOverridePolicySettings() {
		return overridePolicySettings;
	}

	public void setOverridePolicySettings(boolean overridePolicySettings) {
		this.overridePolicySettings = overridePolicySettings;
	}

	/**
	 * Named get rather than is for a boolean. Bean tools still derive the property
	 * canAdminRestoreAll from it, the same name the setter gives.
	 */
	public boolean getCanAdminRestoreAll() {
		return canAdminRestoreAll;
	}

	public void setCanAdminRestoreAll(boolean canAdminRestoreAll) {
		this.canAdminRestoreAll = canAdminRestoreAll;
	}

	public boolean isAllowEndUserTocontrolRestore() {
		return allowEndUserTocontrolRestore;
	}

	public void setAllowEndUserTocontrolRestore(boolean allowEndUserTocontrolRestore) {
		this.allowEndUserTocontrolRestore = allowEndUserTocontrolRestore;
	}

	public boolean isRestoreBlockedDevices() {
		return restoreBlockedDevices;
	}

	public void setRestoreBlockedDevices(boolean restoreBlockedDevices) {
		this.restoreBlockedDevices = restoreBlockedDevices;
	}

	/**
	 * The three zip download limits (size, file count, folder count) are independent longs, each 0
	 * until set.
	 */
	public long getSizeAllowedForZipDownloadInMB() {
		return sizeAllowedForZipDownloadInMB;
	}

	public void setSizeAllowedForZipDownloadInMB(long sizeAllowedForZipDownloadInMB) {
		this.sizeAllowedForZipDownloadInMB = sizeAllowedForZipDownloadInMB;
	}

	public long getNoOfFilesAllowedForZipDownload() {
		return noOfFilesAllowedForZipDownload;
	}

	public void setNoOfFilesAllowedForZipDownload(long noOfFilesAllowedForZipDownload) {
		this.noOfFilesAllowedForZipDownload = noOfFilesAllowedForZipDownload;
	}

	public long getNoOfFoldersAllowedForZipDownload() {
		return noOfFoldersAllowedForZipDownload;
	}

	public void setNoOfFoldersAllowedForZipDownload(long noOfFoldersAllowedForZipDownload) {
		this.noOfFoldersAllowedForZipDownload = noOfFoldersAllowedForZipDownload;
	}
}
