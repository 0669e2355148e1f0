package com.zallavia.bluvault.udc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zallavia.pcbd.dao.BackupBatchDao;
import com.zallavia.pcbd.dao.EventHubDao;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.RestoreEvents;

/**
 * The actions queued for the devices' agents (pause, stop or full backup requests and the like),
 * which a backup's outcome answers, and the state of the restores requested for the devices.
 */
@Service
public class EventHubManagementService {

	private static final Logger logger = LogManager.getLogger(EventHubManagementService.class);

	private static final String PAUSE_BACKUP = "PAUSE_BACKUP";
	private static final String STOP_BACKUP = "STOP_BACKUP";
	private static final String FULL_BACKUP = "FULL_BACKUP";

	/** The status an agent sends when a backup run has finished. */
	private static final String STARTED_COMPLETED = "STARTED/COMPLETED";
	/** The error code of a finished run that found no backup target: the run was aborted. */
	private static final String TARGET_NOT_ASSIGNED = "543";

	/** Statuses of a run that ended without completing. */
	private static final List<String> ENDED = Arrays.asList("EXITED", "ABORTED", "FAILED", "INTERRUPTED");
	/** Statuses of a restore still running. */
	private static final List<String> RUNNING = Arrays.asList(BackupBatch.STATUS.STARTED.name(),
			BackupBatch.STATUS.SCANNING.name());

	@Autowired
	private EventHubDao eventHubDao;

	@Autowired
	private BackupBatchDao backupBatchDao;

	/**
	 * Removes the device's queued requests that the backup batch's new status answers: a completed
	 * backup answers full backup, pause and stop requests; a paused one the pause request; one that
	 * ended otherwise (exited, aborted, failed, interrupted) the pause and stop requests. A run
	 * reported finished (STARTED/COMPLETED) with error code 543 was aborted. Restore batches answer
	 * none.
	 */
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String cloudName, String deviceUUID, String status,
			BackupBatch backupBatch, String errorCode) {
		if (backupBatch != null && "RESTORE".equalsIgnoreCase(backupBatch.getJobType())) {
			return;
		}
		String uuid = StringUtils.isNotEmpty(deviceUUID) || backupBatch == null ? deviceUUID
				: backupBatch.getDeviceUUID();
		String outcome = status == null ? "" : status.toUpperCase();
		if (STARTED_COMPLETED.equals(outcome)) {
			outcome = TARGET_NOT_ASSIGNED.equals(errorCode) ? "ABORTED" : "COMPLETED";
		}
		List<String> answered;
		if ("COMPLETED".equals(outcome)) {
			answered = Arrays.asList(FULL_BACKUP, PAUSE_BACKUP, STOP_BACKUP);
		} else if ("PAUSED".equals(outcome)) {
			answered = Arrays.asList(PAUSE_BACKUP);
		} else if (ENDED.contains(outcome)) {
			answered = Arrays.asList(PAUSE_BACKUP, STOP_BACKUP);
		} else {
			return;
		}
		logger.debug("backup " + outcome + " on device " + uuid + ": removing queued " + answered);
		eventHubDao.deleteActionsForDevice(cloudId, uuid, answered);
	}

	/**
	 * The names of the actions queued for the user and device of the given action; when it also
	 * names the action, who asked for it or its status, only the actions that match those.
	 */
	public List<String> getActionsByUserNameAndAction(int cloudId, String cloudName, EventHub eventHub) {
		List<String> actions = new ArrayList<>();
		for (EventHub queued : eventHubDao.getActionsByUserNameAndActionByDeviceUUID(cloudId, cloudName, eventHub)) {
			if (queued.getAction() != null && matches(eventHub.getAction(), queued.getAction())
					&& matches(eventHub.getActionBy(), queued.getActionBy())
					&& matches(eventHub.getActionStatus(), queued.getActionStatus())) {
				actions.add(queued.getAction());
			}
		}
		return actions;
	}

	/** The device's restore batch while it is running (started or scanning), else null. */
	public BackupBatch getBackupBatch(int cloudId, String deviceUUID) {
		BackupBatch restore = backupBatchDao.getLastRestoreBatch(cloudId, deviceUUID);
		if (restore != null && restore.getStatus() != null && RUNNING.contains(restore.getStatus().toUpperCase())) {
			return restore;
		}
		return null;
	}

	/** The mail device's batch while it is running (started or scanning), else null. */
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		return backupBatchDao.getMailBackupBatch(cloudId, deviceUUID, RUNNING);
	}

	/** The restore requested for the device, or null. */
	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID) {
		return eventHubDao.getRestoreEventByDeviceUUID(cloudId, deviceUUID);
	}

	/** Removes the progress records of the restore batch, which has ended. */
	public void removeRestoreProgressbyBatchID(int cloudId, String batchId) {
		backupBatchDao.deleteRestoreProgressByBatchId(cloudId, batchId);
	}

	/** Sets the status of the restore requested for the device. */
	public void updateRestoreEventsStatus(int cloudId, String deviceUUID, String status) {
		eventHubDao.updateRestoreEventsStatus(cloudId, deviceUUID, status);
	}

	/** Whether a queued value meets the wanted one; nothing wanted meets everything. */
	private static boolean matches(String wanted, String value) {
		return StringUtils.isEmpty(wanted) || wanted.equalsIgnoreCase(value);
	}
}
