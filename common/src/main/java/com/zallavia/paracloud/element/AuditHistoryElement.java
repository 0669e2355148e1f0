/*
 * Carries one audit entry both ways as a mutable bean: it is filled for display and reports, and
 * bound from a posted body, where JSON keys map to the getter and setter names. Fields are
 * independent; none is derived from another.
 */
package com.zallavia.paracloud.element;

/**
 * One audit history record as shown to clients and written to the audit report; also the
 * body of a posted audit entry.
 */
public class AuditHistoryElement {

	private String action;
	private String actionByUserName;
	private String actionOnObject;
	private String actionUsingObject;
	/**
	 * When it holds one of the PCActionTypes int values, PCActionTypes.getActionType gives its
	 * display name; any other value yields an empty string.
	 */
	private int actionType;
	/**
	 * The text timestamp and timestampInLong are set separately; nothing here keeps them
	 * describing the same moment.
	 */
	private String timestamp;
	private long timestampInLong;
	private String fileCompletePath;
	private String additionalInfo;
	/**
	 * Held as text, unlike the long counts below, so it is written as a JSON string and cannot be
	 * summed without parsing.
	 */
	private String totalNumberOfFiles;
	/**
	 * The long counts stay 0 when a posted body leaves them out, so an absent count and a real
	 * zero look the same.
	 */
	private long numberOfFilesInfected;
	private long numberOfFilesDeleted;
	private long numberOfNewFiles;
	/**
	 * Exposed as the property folder through isFolder, the bean-style getter for a boolean.
	 */
	private boolean folder;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionByUserName() {
		return actionByUserName;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public String getActionOnObject() {
		return actionOnObject;
	}

	public void setActionOnObject(String actionOnObject) {
		this.actionOnObject = actionOnObject;
	}

	public String getActionUsingObject() {
		return actionUsingObject;
	}

	public void setActionUsingObject(String actionUsingObject) {
		this.actionUsingObject = actionUsingObject;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestampInLong() {
		return timestampInLong;
	}

	public void setTimestampInLong(long timestampInLong) {
		this.timestampInLong = timestampInLong;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public String getTotalNumberOfFiles() {
		return totalNumberOfFiles;
	}

	public void setTotalNumberOfFiles(String totalNumberOfFiles) {
		this.totalNumberOfFiles = totalNumberOfFiles;
	}

	public long getNumberOfFilesInfected() {
		return numberOfFilesInfected;
	}

	public void setNumberOfFilesInfected(long numberOfFilesInfected) {
		this.numberOfFilesInfected = numberOfFilesInfected;
	}

	public long getNumberOfFilesDeleted() {
		return numberOfFilesDeleted;
	}

	public void setNumberOfFilesDeleted(long numberOfFilesDeleted) {
		this.numberOfFilesDeleted = numberOfFilesDeleted;
	}

	public long getNumberOfNewFiles() {
		return numberOfNewFiles;
	}

	public void setNumberOfNewFiles(long numberOfNewFiles) {
		this.numberOfNewFiles = numberOfNewFiles;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}
}
