package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * The log of a backup: its id, restart id and the files to send again.
 */
public class BackupLogElement {

	private String id;
	private Integer restartId;
	private List<FileElement> failedFiles = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getRestartId() {
		return restartId;
	}

	public void setRestartId(Integer restartId) {
		this.restartId = restartId;
	}

	public List<FileElement> getFailedFiles() {
		return failedFiles;
	}

	public void setFailedFiles(List<FileElement> failedFiles) {
		this.failedFiles = failedFiles;
	}
}
