package com.zallavia.paracloud.element;

/** One attachment of a backed-up mail, filled by property name from the stored mail attachment; its id and name are what the attachment download asks for. */
public class MailAttachmentElement {

	private String attachmentId;
	private String attachName;

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getAttachName() {
		return attachName;
	}

	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}
}
