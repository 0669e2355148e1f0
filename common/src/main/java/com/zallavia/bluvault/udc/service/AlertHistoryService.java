package com.zallavia.bluvault.udc.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zallavia.pcbd.dao.AlertHistoryDao;
import com.zallavia.pcbd.domain.AlertHistory;

/**
 * The alerts raised when a backup or restore starts on a device.
 */
@Service
public class AlertHistoryService {

	@Autowired
	private AlertHistoryDao alertHistoryDao;

	/** Stores the alert with the cloud's alerts. */
	public void saveAlertHistory(int cloudId, String cloudName, AlertHistory alertHistory) {
		alertHistoryDao.saveAlertHistory(cloudId, cloudName, alertHistory);
	}
}
