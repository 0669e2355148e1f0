package com.zallavia.paracloud.element;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import org.bson.types.ObjectId;

/**
 * One revision of a file: a file element with the revision's ids, status, storage path and
 * comment.
 */
public class FileRevisionElement extends FileElement {

	private ObjectId revisionId;
	private String fileRevisionId;
	private String status;
	private String fSPath;
	private String comment;

	/** Written as the id's hex text, which reads back into an ObjectId. */
	@JsonSerialize(using = ToStringSerializer.class)
	public ObjectId getRevisionId() {
		return revisionId;
	}

	public void setRevisionId(ObjectId revisionId) {
		this.revisionId = revisionId;
	}

	public String getFileRevisionId() {
		return fileRevisionId;
	}

	public void setFileRevisionId(String fileRevisionId) {
		this.fileRevisionId = fileRevisionId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
