package com.zallavia.pcbd.domain;

/**
 * An attachment of a backed-up mail (BackUpImage.getAttachments()); copied property by property
 * into MailAttachmentElement for the mail view.
 */
public class MailAttachment {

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
