package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.bson.types.ObjectId;

/**
 * One version of a backed-up or synced file or folder of a device (or of a user's sync area):
 * where it is (devicePath, fileName), where its content is stored (fSPath, chunkFiles), its md5,
 * size, times (ms) and status ("ADDED", "DELETED", "RESTORED", ...). Mail, task, event and contact
 * items of cloud-service devices carry their own fields (subject, body, dates, attachments).
 */
public class BackUpImage {

	private ObjectId id;
	/** Number the external-storage and clean-up paths use for this revision (BackUpImageDao sets it). */
	private long seqId;
	private String userName;
	private String deviceUUID;
	/** The device, on records that carry it instead of a device UUID. */
	private Device device;
	private BackUpImageUQ backUpImageUQ;
	/** Folder path of the entry on its device. */
	private String devicePath;
	private String fileName;
	/** Storage path of the content. */
	private String fSPath;
	private String md5Checksum;
	private String status;
	/** Size in KB. */
	private long size;
	private long sizeInBytes;
	private long crawlStartTimestamp;
	private long lastServerModifiedTime;
	private long lastClientModifiedTime;
	private boolean folder;
	/** False once the entry is deleted. */
	private boolean present;
	/** True for a folder chosen for backup. */
	private boolean baseBackup;
	/** True while the content is in use (it is then not removed). */
	private boolean busy;
	private boolean externalStorage;
	private boolean fileInfected;
	/** True for a synced (not backed-up) entry. */
	private boolean sync;
	private boolean miniCloud;
	private String comment;
	/** Where the content is stored, e.g. "CLOUD". */
	private String storagePlace;
	private String gatewayName;
	/** Id of the item in the cloud service it was backed up from. */
	private String odItemId;
	private List<ChunkFile> chunkFiles = new ArrayList<>();
	private String subject;
	private String bodyContent;
	/** md5 of the stored mail preview, or null. */
	private String mailPreviewMd5;
	private boolean hasAttachments;
	private List<MailAttachment> attachments;
	private Date sentDate;
	private Date taskDueDate;
	private Date taskReminderTime;
	private Date taskStartDate;
	private long todoCreatedDateTimestamp;
	private long todoDueDateTimestamp;
	private long todoStartDateTimestamp;
	private long todoReminderDateTimestamp;
	private long eventStartTimeStamp;
	private long eventEndTimeStamp;
	/** ISO 8601 date-time with offset. */
	private String contactBirthday;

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

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public BackUpImageUQ getBackUpImageUQ() {
		return backUpImageUQ;
	}

	/**
	 * Sets the image's unique key. The image takes its device, device path and file name from the
	 * key, and its device UUID from the key's device, so it is found by them like any other image.
	 */
	public void setBackUpImageUQ(BackUpImageUQ backUpImageUQ) {
		this.backUpImageUQ = backUpImageUQ;
		if (backUpImageUQ != null) {
			this.device = backUpImageUQ.getDevice();
			this.devicePath = backUpImageUQ.getDevicePath();
			this.fileName = backUpImageUQ.getFileName();
			if (backUpImageUQ.getDevice() != null) {
				this.deviceUUID = backUpImageUQ.getDevice().getDeviceUUID();
			}
		}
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

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public long getCrawlStartTimestamp() {
		return crawlStartTimestamp;
	}

	public void setCrawlStartTimestamp(long crawlStartTimestamp) {
		this.crawlStartTimestamp = crawlStartTimestamp;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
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

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public boolean isExternalStorage() {
		return externalStorage;
	}

	public void setExternalStorage(boolean externalStorage) {
		this.externalStorage = externalStorage;
	}

	public boolean isFileInfected() {
		return fileInfected;
	}

	public void setFileInfected(boolean fileInfected) {
		this.fileInfected = fileInfected;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public String getMailPreviewMd5() {
		return mailPreviewMd5;
	}

	public void setMailPreviewMd5(String mailPreviewMd5) {
		this.mailPreviewMd5 = mailPreviewMd5;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public List<MailAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<MailAttachment> attachments) {
		this.attachments = attachments;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public Date getTaskDueDate() {
		return taskDueDate;
	}

	public void setTaskDueDate(Date taskDueDate) {
		this.taskDueDate = taskDueDate;
	}

	public Date getTaskReminderTime() {
		return taskReminderTime;
	}

	public void setTaskReminderTime(Date taskReminderTime) {
		this.taskReminderTime = taskReminderTime;
	}

	public Date getTaskStartDate() {
		return taskStartDate;
	}

	public void setTaskStartDate(Date taskStartDate) {
		this.taskStartDate = taskStartDate;
	}

	public long getTodoCreatedDateTimestamp() {
		return todoCreatedDateTimestamp;
	}

	public void setTodoCreatedDateTimestamp(long todoCreatedDateTimestamp) {
		this.todoCreatedDateTimestamp = todoCreatedDateTimestamp;
	}

	public long getTodoDueDateTimestamp() {
		return todoDueDateTimestamp;
	}

	public void setTodoDueDateTimestamp(long todoDueDateTimestamp) {
		this.todoDueDateTimestamp = todoDueDateTimestamp;
	}

	public long getTodoStartDateTimestamp() {
		return todoStartDateTimestamp;
	}

	public void setTodoStartDateTimestamp(long todoStartDateTimestamp) {
		this.todoStartDateTimestamp = todoStartDateTimestamp;
	}

	public long getTodoReminderDateTimestamp() {
		return todoReminderDateTimestamp;
	}

	public void setTodoReminderDateTimestamp(long todoReminderDateTimestamp) {
		this.todoReminderDateTimestamp = todoReminderDateTimestamp;
	}

	public long getEventStartTimeStamp() {
		return eventStartTimeStamp;
	}

	public void setEventStartTimeStamp(long eventStartTimeStamp) {
		this.eventStartTimeStamp = eventStartTimeStamp;
	}

	public long getEventEndTimeStamp() {
		return eventEndTimeStamp;
	}

	public void setEventEndTimeStamp(long eventEndTimeStamp) {
		this.eventEndTimeStamp = eventEndTimeStamp;
	}

	public String getContactBirthday() {
		return contactBirthday;
	}

	public void setContactBirthday(String contactBirthday) {
		this.contactBirthday = contactBirthday;
	}

	public long getSeqId() {
		return seqId;
	}

	public void setSeqId(long seqId) {
		this.seqId = seqId;
	}
}
