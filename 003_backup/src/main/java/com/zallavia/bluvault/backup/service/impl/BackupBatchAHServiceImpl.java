/*
 * Records and reads back the per-batch history of backed-up files through BackupAHDao, which the
 * setter injects and both service methods need. Saving turns each file entry of a batch element
 * into stored file info, with its byte count rewritten as readable text, and hands the whole batch
 * to the DAO. Loading maps the stored entries back into elements, so sizes come back in that
 * formatted form, not as raw bytes.
 */
package com.zallavia.bluvault.backup.service.impl;

import com.zallavia.bluvault.backup.service.BackupBatchAHService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.zallavia.paracloud.element.BackupBatchElement;
import com.zallavia.paracloud.element.BackupHistoryFileElement;
import com.zallavia.pcbd.dao.BackupAHDao;
import com.zallavia.pcbd.domain.BackupAHBatch;
import com.zallavia.pcbd.domain.BackupHistoryFileInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;

@Service
public class BackupBatchAHServiceImpl implements BackupBatchAHService {
	private BackupAHDao backupAHDao;
	Logger logger = LogManager.getLogger(BackupBatchAHServiceImpl.class);

	public BackupAHDao getBackupAHDao() {
		return backupAHDao;
	}

	@Autowired
	public void setBackupAHDao(BackupAHDao backupAHDao) {
		this.backupAHDao = backupAHDao;
	}

	/**
	 * Picks the largest power of 1024 not above size and prints one decimal at most, e.g. 1536
	 * gives log10(1536)/log10(1024) ≈ 1.06, so digit group 1 and 1536/1024 = "1.5 kB", while 500
	 * gives group 0 and "500 B".
	 */
	public static String formatFileSize(long size) {
		// Zero or negative sizes return a bare "0" with no unit, which also keeps log10 away from
		// zero and negative inputs.
		if (size <= 0) {
			return "0";
		}

		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	@Override
	public void saveBackupActivityHistory(int cloudId, String cloudName, String userName,
			BackupBatchElement backupBatchElement) {

		BackupAHBatch backupAHBatch = new BackupAHBatch();
		// A batch id of "-1" marks a batch that is not recorded, so nothing is saved; any other id
		// must be a valid ObjectId hex string or the constructor throws.
		if ("-1".equals(backupBatchElement.getBatchId())) {
			return;
		}
		backupAHBatch.setBackupAHBatchId(new ObjectId(backupBatchElement.getBatchId()));

		List<BackupHistoryFileElement> backupHistoryFileElements = backupBatchElement.getBackupHistoryFileElements();

		for (BackupHistoryFileElement bhFileElement : backupHistoryFileElements) {

			BackupHistoryFileInfo backupHistoryFileInfo = new BackupHistoryFileInfo();
			backupHistoryFileInfo.setFileName(bhFileElement.getFileName());
			backupHistoryFileInfo.setFilePath(bhFileElement.getFilePath());
			// The element's size must parse as a long; a NumberFormatException here ends the call
			// before the DAO is reached, so nothing from the batch is saved.
			backupHistoryFileInfo.setSize(formatFileSize(Long.parseLong(bhFileElement.getSize())));
			backupHistoryFileInfo.setStatus(bhFileElement.getStatus());
			backupHistoryFileInfo.setFailedReason(bhFileElement.getFailedReason());
			backupAHBatch.getBackUpHistoryFileInfosList().add(backupHistoryFileInfo);
		}

		backupAHDao.saveBackupActivityHistory(cloudId, cloudName, userName, backupAHBatch);
	}

	@Override
	public List<BackupHistoryFileElement> loadAllFilesForBatch(int cloudId, String batchID, String cloudName,
			String userName) {

		List<BackupHistoryFileElement> list = new ArrayList<BackupHistoryFileElement>();
		BackupAHBatch ahBatch = backupAHDao.loadAllFiles(cloudId, batchID, cloudName, userName);
		// A batch the DAO cannot find yields an empty list, not null.
		if (ahBatch != null) {
			List<BackupHistoryFileInfo> files = ahBatch.getBackUpHistoryFileInfosList();
			for (BackupHistoryFileInfo fileInfo : files) {
				BackupHistoryFileElement bhFileElement = new BackupHistoryFileElement();
				bhFileElement.setSize(fileInfo.getSize());
				bhFileElement.setStatus(fileInfo.getStatus());
				bhFileElement.setFilePath(fileInfo.getFilePath());
				bhFileElement.setFileName(fileInfo.getFileName());
				bhFileElement.setFailedReason(fileInfo.getFailedReason());
				list.add(bhFileElement);
			}
		}
		return list;
	}
}
