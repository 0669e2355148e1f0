/*
 * A plain mutable record of one audit entry: every field is set and read only through its own
 * getter and setter, with no checks or derived values, so a caller fills in the parts that apply
 * and the rest stay null, false or 0.
 */
package com.zallavia.pcbd.domain;

/**
 * One audit trail entry: who (actionByUserName) did what (action) to which object, through what
 * (actionUsingObject), when (timestamp, ms) and of which action type. Entries on unusual backup
 * activity also carry the file counts of the batch.
 */
public class AuditHistory {

	private String action;
	private String actionByUserName;
	private String actionOnObject;
	private String actionUsingObject;
	/**
	 * An int code stored as given with no range check; an entry whose type was never set reads 0.
	 */
	private int actionType;
	private long timestamp;
	private String fileCompletePath;
	private String additionalInfo;
	/** True when the object lies inside a mini cloud, named by mcName. */
	private boolean miniCloud;
	/**
	 * Nothing ties this to miniCloud; the setters accept any pairing, so a reader checks
	 * isMiniCloud before relying on the name.
	 */
	private String mcName;
	/**
	 * Held as a String, unlike the long counts that follow, so it is passed through unparsed and
	 * reads null rather than 0 when unset.
	 */
	private String totalNumberOfFiles;
	/**
	 * The long batch counts default to 0 on entries that are not about unusual backup activity, so
	 * 0 cannot tell no files from counts never recorded.
	 */
	private long numberOfFilesDeleted;
	private long numberOfNewFiles;
	private long numberOfFilesInfected;
	private long numberOfFilesmodified;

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

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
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

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public String getMcName() {
		return mcName;
	}

	public void setMcName(String mcName) {
		this.mcName = mcName;
	}

	public String getTotalNumberOfFiles() {
		return totalNumberOfFiles;
	}

	public void setTotalNumberOfFiles(String totalNumberOfFiles) {
		this.totalNumberOfFiles = totalNumberOfFiles;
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

	public long getNumberOfFilesInfected() {
		return numberOfFilesInfected;
	}

	public void setNumberOfFilesInfected(long numberOfFilesInfected) {
		this.numberOfFilesInfected = numberOfFilesInfected;
	}

	/**
	 * The accessor pair carries the field's lowercase spelling, so the JavaBeans property name is
	 * numberOfFilesmodified; renaming the pair changes that name.
	 */
	public long getNumberOfFilesmodified() {
		return numberOfFilesmodified;
	}

	public void setNumberOfFilesmodified(long numberOfFilesmodified) {
		this.numberOfFilesmodified = numberOfFilesmodified;
	}
}
