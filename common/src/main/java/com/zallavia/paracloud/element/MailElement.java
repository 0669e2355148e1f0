/*
 * One flat bean serves mails, calendar events, tasks, to-dos and contacts, so each item fills only
 * the fields of its own kind and the rest keep their defaults of null, zero or false. Mail fields
 * hold subject, body, send date and attachments; task dates are text, while event and to-do times
 * are numeric. The view object is filled by matching property names, so renaming a getter and
 * setter pair stops that field from being copied.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/** A backed-up mail, calendar, task or contact item as the mail views show it, filled by property name from its backup image. */
public class MailElement {

	private String fileName;
	private String fileCompletePath;
	private String userName;
	private String deviceUUID;
	private String backupId;
	private String subject;
	private String bodyContent;
	/**
	 * Kept as text in whatever form the source gives; nothing here parses or checks it.
	 */
	private String sentDate;
	/**
	 * Set on its own rather than derived from the attachments list, so check the list itself
	 * before iterating over it.
	 */
	private boolean hasAttachments;
	/**
	 * Null until set; each entry holds the id and name used to fetch that attachment.
	 */
	private List<MailAttachmentElement> attachments;
	/**
	 * The task's subject, dates and reminder are kept as text, unlike the numeric to-do times
	 * below.
	 */
	private String taskSubject;
	private String taskDueDate;
	private String taskStartDate;
	private String taskReminderTime;
	/**
	 * Event start and end are longs; an unset one reads 0, which cannot be told from a real zero
	 * value.
	 */
	private long eventStartTimeStamp;
	private long eventEndTimeStamp;
	/**
	 * The to-do times are also longs and default to 0 when the source has no such value.
	 */
	private long todoCreatedDateTimestamp;
	private long todoDueDateTimestamp;
	private long todoStartDateTimestamp;
	private long todoReminderDateTimestamp;
	/**
	 * The birthday is held as text, as the source gave it.
	 */
	private String contactBirthday;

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

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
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

	public String getSentDate() {
		return sentDate;
	}

	public void setSentDate(String sentDate) {
		this.sentDate = sentDate;
	}

	/**
	 * The is-prefix makes the bean property hasAttachments, the name a copy by property name must
	 * match.
	 */
	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through it show in this element.
	 */
	public List<MailAttachmentElement> getAttachments() {
		return attachments;
	}

	/**
	 * Keeps the caller's list reference; later changes to that list show here as well.
	 */
	public void setAttachments(List<MailAttachmentElement> attachments) {
		this.attachments = attachments;
	}

	public String getTaskSubject() {
		return taskSubject;
	}

	public void setTaskSubject(String taskSubject) {
		this.taskSubject = taskSubject;
	}

	public String getTaskDueDate() {
		return taskDueDate;
	}

	public void setTaskDueDate(String taskDueDate) {
		this.taskDueDate = taskDueDate;
	}

	public String getTaskStartDate() {
		return taskStartDate;
	}

	public void setTaskStartDate(String taskStartDate) {
		this.taskStartDate = taskStartDate;
	}

	public String getTaskReminderTime() {
		return taskReminderTime;
	}

	public void setTaskReminderTime(String taskReminderTime) {
		this.taskReminderTime = taskReminderTime;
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

	public String getContactBirthday() {
		return contactBirthday;
	}

	public void setContactBirthday(String contactBirthday) {
		this.contactBirthday = contactBirthday;
	}
}
