/*
 * Stores one older sync entry as a mutable bean with a getter and a setter for each field,
 * returning values as stored. Times come in mixed types: crawlStartTimestamp is a long, while
 * modifiedTime and sharedTimeStamp are text, so comparing them means parsing the text first. Size
 * is a double in KB, unlike the long KB size of BackUpImage.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * The older sync record of a file or folder (superseded by BackUpImage): path, name, MD5, size in KB
 * and the crawl and modified times.
 */
public class ConsolidatedImage {

	private ObjectId id;
	private String userName;
	private String devicePath;
	private String fileName;
	private boolean folder;
	private boolean present;
	/**
	 * Upper-case name, with accessors getMD5 and setMD5. BackUpImage keeps its checksum in
	 * md5Checksum, so the two do not share a field name.
	 */
	private String MD5;
	private String metaData;
	/** Size in KB. */
	private double size;
	/**
	 * A primitive, so it reads 0 until set.
	 */
	private long crawlStartTimestamp;
	/** Modified time in ms, as text. */
	private String modifiedTime;
	/** Id of the registering client. */
	private String regID;
	/** When the file was shared (ms, as text), or null. */
	private String sharedTimeStamp;
	private boolean sharedByMe;
	private boolean miniCloud;
	private boolean fileInfected;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public String getMD5() {
		return MD5;
	}

	public void setMD5(String MD5) {
		this.MD5 = MD5;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public double getSize() {
		return size;
	}

	/**
	 * No rounding or range check; the value is stored as given.
	 */
	public void setSize(double size) {
		this.size = size;
	}

	public long getCrawlStartTimestamp() {
		return crawlStartTimestamp;
	}

	public void setCrawlStartTimestamp(long crawlStartTimestamp) {
		this.crawlStartTimestamp = crawlStartTimestamp;
	}

	/**
	 * Converting it needs Long.parseLong, which throws NumberFormatException on null or
	 * non-numeric text.
	 */
	public String getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(String modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getRegID() {
		return regID;
	}

	public void setRegID(String regID) {
		this.regID = regID;
	}

	public String getSharedTimeStamp() {
		return sharedTimeStamp;
	}

	public void setSharedTimeStamp(String sharedTimeStamp) {
		this.sharedTimeStamp = sharedTimeStamp;
	}

	public boolean isSharedByMe() {
		return sharedByMe;
	}

	public void setSharedByMe(boolean sharedByMe) {
		this.sharedByMe = sharedByMe;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public boolean isFileInfected() {
		return fileInfected;
	}

	public void setFileInfected(boolean fileInfected) {
		this.fileInfected = fileInfected;
	}
}
