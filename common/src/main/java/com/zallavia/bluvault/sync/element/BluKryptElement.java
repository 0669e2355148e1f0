/*
 * Holds one reported upload as a mutable bean. Each getter returns exactly what its setter last
 * stored, with no checks, trimming or decoding. Unset text fields stay null and fileSize stays 0,
 * so the values reach the caller just as they were received.
 */
package com.zallavia.bluvault.sync.element;

/** A file a portal or BluKrypt client has put into blob storage and now reports for the sync store; the name and path come Base64-encoded. */
public class BluKryptElement {

	private String fileName;
	private String fileCompletePath;
	private String filePath;
	/**
	 * The only numeric field. It reads 0 when never set, so a 0 cannot tell an empty file apart
	 * from a missing size.
	 */
	private long fileSize;
	private String fileTmpPath;
	/**
	 * Kept as the text received; nothing here parses or checks its format.
	 */
	private String modified;
	private String userName;
	private String cloudName;
	private String deviceUUID;
	private String osType;
	private String gatewayName;
	private String batchId;
	private String odItemId;
	/**
	 * Held as text rather than a number; nothing here checks that it holds a count.
	 */
	private String versionsToKeep;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileTmpPath() {
		return fileTmpPath;
	}

	public void setFileTmpPath(String fileTmpPath) {
		this.fileTmpPath = fileTmpPath;
	}

	public String getModified() {
		return modified;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getVersionsToKeep() {
		return versionsToKeep;
	}

	public void setVersionsToKeep(String versionsToKeep) {
		this.versionsToKeep = versionsToKeep;
	}

	@Override
	public String toString() {
		// Lists every field except fileTmpPath, so that path never shows up in what this prints or
		// logs.
		return "BluKryptElement [fileName=" + fileName + ", fileCompletePath=" + fileCompletePath + ", filePath=" + filePath
				+ ", fileSize=" + fileSize + ", modified=" + modified + ", userName=" + userName + ", cloudName=" + cloudName
				+ ", deviceUUID=" + deviceUUID + ", osType=" + osType + ", gatewayName=" + gatewayName + ", batchId=" + batchId
				+ ", odItemId=" + odItemId + ", versionsToKeep=" + versionsToKeep + "]";
	}
}
