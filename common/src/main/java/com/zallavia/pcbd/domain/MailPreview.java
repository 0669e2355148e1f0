package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * The stored preview of a mail, shared by mails with the same preview md5. The body is
 * Base64 text of GZIP-compressed content.
 */
public class MailPreview {

	private ObjectId id;
	private String md5;
	private String bodyContent;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}
}
