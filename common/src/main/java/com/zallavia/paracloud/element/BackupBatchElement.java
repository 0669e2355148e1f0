package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A backup batch with the files it handled, as the agent reports it for the activity history.
 */
@XmlRootElement
public class BackupBatchElement {

	private String batchId;
	private List<BackupHistoryFileElement> backupHistoryFileElements = new ArrayList<>();

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public List<BackupHistoryFileElement> getBackupHistoryFileElements() {
		return backupHistoryFileElements;
	}

	public void setBackupHistoryFileElements(List<BackupHistoryFileElement> backupHistoryFileElements) {
		this.backupHistoryFileElements = backupHistoryFileElements;
	}
}
