package com.zallavia.psc.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zallavia.paracloud.element.response.CloudBasicElement;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.SyncOverView;

/**
 * The root ("home") details of a cloud's synced folders, as the portal shows them.
 */
@Service
public class DirectoryStatisticsService {

	/** The parameter asking for the space the synced files use. */
	private static final String HOME = "home";

	@Autowired
	private FileRevisionDao fileRevisionDao;

	/**
	 * The details asked for by the parameters: for "home", the space used by the cloud's synced
	 * files (its uploaded total, in KB; "0" before anything was uploaded). Other parameters add
	 * nothing. The licence switches are left for the caller to set.
	 */
	public CloudBasicElement getCloudParentDirectoryDetails(int cloudId, String cloudName, Cloud cloud,
			String[] params) {
		CloudBasicElement cloudBasicElement = new CloudBasicElement();
		for (String param : params) {
			if (HOME.equalsIgnoreCase(param.trim())) {
				SyncOverView syncOverView = fileRevisionDao.getSyncOverview(cloudId);
				long spaceUsed = syncOverView == null ? 0 : syncOverView.getTotalSizeUploaded();
				cloudBasicElement.setSpaceUsed(String.valueOf(spaceUsed));
			}
		}
		return cloudBasicElement;
	}
}
