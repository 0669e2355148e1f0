package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;
import org.bson.types.ObjectId;

/**
 * The log of a backup batch (id = the batch id) sent by a device's agent: the restart id and the
 * files that failed.
 */
public class BackupLog {

	private ObjectId id;
	private String deviceUUID;
	private Integer restartId;
	private List<BackupFile> failedFiles = new ArrayList<>();

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public Integer getRestartId() {
		return restartId;
	}

	public void setRestartId(Integer restartId) {
		this.restartId = restartId;
	}

	public List<BackupFile> getFailedFiles() {
		return failedFiles;
	}

	public void setFailedFiles(List<BackupFile> failedFiles) {
		this.failedFiles = failedFiles;
	}
}
