/*
 * Functional interface, usable as a lambda, that refreshes backup overview entries for one cloud
 * ID.
 */
package com.zallavia.bluvault.backup.service;

@FunctionalInterface
public interface BackupOverViewService {

	public void updateBackupOverviewElements(int cloudId);

}
