/*
 * Runs batch cleanup and restore jobs over a cloud's trash and file revisions. The three delete
 * jobs first take a shared per-cloud lock in the cache through createMemoryLockForBatchProcess and
 * return early with the holder's name if another job holds it. They delete in passes of 500
 * through DeleteTimerService and remove the lock once the loop ends. Restore uses its own per-user
 * key in MemoryStore and pushes restored entries to the search index when content search is on.
 * Trash deletion sends each file to either its owning mini cloud or the user, chosen by the first
 * segment of its path.
 */
package com.zallavia.bluvault.sync.service.impl;

import com.zallavia.bluvault.backup.mem.MemoryStore;
import com.zallavia.bluvault.sync.service.DeleteDelegate;
import com.zallavia.bluvault.sync.service.ResourceSyncService;
import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.element.FileElement;
import com.zallavia.paracloud.element.FileListElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.to.StatusDetailTO;
import com.zallavia.paracloud.util.CacheHelper;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.rf.service.DeleteTimerService;
import com.zallavia.rf.service.SearchService;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeleteDelegateImpl implements DeleteDelegate {

	private static Logger logger = LogManager.getLogger(DeleteDelegateImpl.class);

	@Autowired
	private DeleteTimerService deleteTimerService;

	@Autowired
	private ResourceSyncService resourceService;

	@Autowired
	private SearchService searchService;

	@Autowired
	private UserDao userDao;

	@Autowired
	private MiniCloudAccessControlService miniCloudAccessControlService;
	
	@Autowired
	CloudConfigRegistry registry;

	

	/**
	 * Appended to the cloud name to form the lock key, so all three delete jobs on one cloud share
	 * a single lock.
	 */
	private static final String KEY = "BATCHOPERATION";
	private static final String VALUE = "locked";
	/**
	 * Passed to the cache as the lock's expiry, so a lock that is never removed still lapses.
	 */
	private static final int DEFAULT_TIME_RANGE=7200;

	private static final int OPERATION_SUCESS = 1;
	private static final int OPERATION_IN_PROGRESS = 2;

	/**
	 * Stores "locked:<user>" when the key is absent and returns status 1 with the caller's name.
	 * Otherwise it returns status 2 with the holder's name. For example, if u1 holds the lock, the
	 * stored value "locked:u1" splits to ["locked","u1"], and a second caller gets back status 2
	 * with "u1".
	 */
	private StatusDetailTO createMemoryLockForBatchProcess(int cloudId, String key, String value) throws IOException {
		String valueForUser = VALUE +":"+value;
		CacheHelper cacheHelper = new CacheHelper(cloudId,registry);
		String currentValue = cacheHelper.getValueFromCache(key);

		if (currentValue == null) {
			cacheHelper.addValueToCache(key, valueForUser, DEFAULT_TIME_RANGE);
			return new StatusDetailTO(OPERATION_SUCESS, value, null);
		}

		String values[]= currentValue.split(":");
		return new StatusDetailTO(OPERATION_IN_PROGRESS, values[1], null);
	}

	/**
	 * Removes the lock key whatever its value, so any caller can release a lock that another user
	 * took.
	 */
	private void forceUnlockProcess(int cloudId, String key) throws IOException {
		CacheHelper cacheHelper = new CacheHelper(cloudId,registry);
		cacheHelper.removeKeyFromCache(key);
	}

	/**
	 * The index rows are written only when the cloud's content-search flag is exactly 1, and the
	 * same holds for the single-entry overload below.
	 */
	protected void addSearchIndexToTable(Cloud cloud, List<SearchIndex> searchIndexs) {
		if (cloud.getContentSearchEnabled() == 1) {
			searchService.addFilesToTable(searchIndexs, cloud.getCloudName());
		}
	}

	protected void addSearchIndexToTable(Cloud cloud, SearchIndex searchIndexs) {
		if (cloud.getContentSearchEnabled() == 1) {
			searchService.addFileToTable(searchIndexs, cloud.getCloudName());
		}
	}

	@Override
	public StatusDetailTO deleteAllOlderThrashResourcesAccordingToVersion(CloudLicenseTo cl, String userName) throws IOException {
		String key=cl.getCloud().getCloudName() + ":" + KEY;
		String cloudName=cl.getCloud().getCloudName();
		
		// A status other than 1 means another batch job already holds this cloud's lock, and that
		// status, with the holder's name, goes back to the caller unchanged.
		StatusDetailTO detailTO=createMemoryLockForBatchProcess(cl.getCloud().getCloudId(), key, userName);
		if(detailTO.getStatus()!=OPERATION_SUCESS) {
			return detailTO;
		}

		int limit=500;
		// The count uses the cloud's own versioning setting and only sets how many passes run.
		Long fileRevisionCount=deleteTimerService.getCountOfAllLatestFileRevisions(cl.getCloud().getCloudId(), cloudName, cl.getCloud().getVersioningEnabled());
		// One pass runs per 500 revisions counted, and each pass asks for offset 0. For example, a
		// count of 1200 gives three passes, at i = 0, 500 and 1000.
		for(int i=0;i<fileRevisionCount;i+=limit)
		{
			deleteTimerService.deleteOlderFileRevisionsBasedOnRevisionCount(cl.getCloud().getCloudId(), cloudName, cl.getCloud(), cl.getCloud().getVersioningEnabled(), 0,limit);	
		} 
		forceUnlockProcess(cl.getCloud().getCloudId(), key);
		return new StatusDetailTO(OPERATION_SUCESS,null,null);
	}

	@Override
	public StatusDetailTO deleteAllOlderThrashResourceExceptCurrent(CloudLicenseTo cl, String userName) throws IOException {
		String key=cl.getCloud().getCloudName() + ":" + KEY;
		StatusDetailTO detailTO=createMemoryLockForBatchProcess(cl.getCloud().getCloudId(), key, userName);
		String cloudName=cl.getCloud().getCloudName();
		

		if(detailTO.getStatus()!=OPERATION_SUCESS) {
			return detailTO;
		}
		int limit=500;
		// The versioning argument is fixed at 1L here, unlike the job above, which passes the
		// cloud's setting.
		Long fileRevisionCount=deleteTimerService.getCountOfAllLatestFileRevisions(cl.getCloud().getCloudId(), cloudName, 1L);
		for(int i=0;i<fileRevisionCount;i+=limit)
		{
			deleteTimerService.deleteAllOlderFileRevision(cl.getCloud().getCloudId(), cloudName, cl.getCloud(), 0,limit);	
		} 
		forceUnlockProcess(cl.getCloud().getCloudId(), key);
		return new StatusDetailTO(OPERATION_SUCESS,null,null);
	}

	@Override
	public StatusDetailTO restoreAllResources(String userName, boolean restoreSuccess, CloudLicenseTo cl,
			int cloudId, String cloudName, int limit, Long allDeletedRecourcesCount) throws Exception
	{
		logger.debug("@@@@@ restore all inside deletedelegateimpt ");

		// The key is the lowercased cloud name plus the user name, kept in MemoryStore rather than
		// the cache lock. A restore by one user therefore does not block the delete jobs or other
		// users' restores.
		String key=cl.getCloud().getCloudName().toLowerCase() + ":" + KEY+userName;
		if(MemoryStore.get(key)==null)
		{
			MemoryStore.add(key,userName);
			// Runs ceil(count / limit) passes, each reading from offset 0. For example, a count of
			// 1200 with a limit of 500 runs i = 0, 1 and 2.
			for (int i = 0; i * limit <allDeletedRecourcesCount; i++) {
				List<FileRevision> elements = resourceService.getAlldeletedResourceFileRevision(cloudId, cloudName, 0, limit, userName, null);
				logger.debug("@@@@@ restore all allDeletedRecourcesCount inside deletedelegateimpt " + elements);

				// An empty page skips restore for that pass, but the loop still runs the remaining
				// passes.
				if (!elements.isEmpty()) {
					logger.debug("@@@@@ restore all elements.isEmpty() inside deletedelegateimpt " + elements);
					List<SearchIndex> searchIndexs2 = resourceService.restoreAllResources(cloudId, cloudName,cl.getCloud(),elements,userName);
					logger.debug("@@@@@ restore all resourceService.restoreAllResoruces completed " + elements);
					// A null result from restoreAllResources ends the loop early, and the key is
					// still deleted below.
					if (searchIndexs2 == null) {
						logger.debug("@@@@@ restore all else searchIndexs2 inside deletedelegateimpt "+elements);
						break;
					} else {
						addSearchIndexToTable(cl.getCloud(), searchIndexs2);
						logger.debug("@@@@@ restore all else searchIndexs2  not null inside deletedelegateimpt "+elements);

					}
				}
			}
			MemoryStore.delete(key);
			return new StatusDetailTO(OPERATION_SUCESS,null,null);
		}
		// Status 2 with no holder name, unlike the cache lock, which reports who holds it.
		return new StatusDetailTO(OPERATION_IN_PROGRESS,null,null);
	}

	@Override
	public StatusDetailTO deleteThrashResources(String userName, CloudLicenseTo cl, int cloudId,
			boolean isSearchEnabled) throws IOException {
		int limit = 500;
		String key=cl.getCloud().getCloudName() + ":" + KEY;
		StatusDetailTO detailTO=createMemoryLockForBatchProcess(cl.getCloud().getCloudId(), key, userName);
		
		if(detailTO.getStatus()!=OPERATION_SUCESS) {
			return detailTO;
		}
		
		String cloudName = cl.getCloud().getCloudName();
		User user = userDao.getUserByName(cloudId, userName);
		FileListElement flm = new FileListElement();
		List<BackUpImage> deletedFiles = resourceService.getDeletedResourceFilesForTrash(cloudId, cloudName,userName,user);
		
		for (BackUpImage backUpImage : deletedFiles) {
			MiniCloud miniCloud = null;
			String userNameVal = userName;
			User userVal = null;
			// Files under a mini cloud are deleted with an empty user name and a null user but
			// with the MiniCloud set. Other files carry the requesting user's name and User
			// object.
			boolean isPathInsideMC = isPathInsideMC(cloudId,backUpImage.getDevicePath());
			if (isPathInsideMC) {
				String mcName = getMCName(backUpImage.getDevicePath());
				miniCloud = miniCloudAccessControlService.getMiniCloudByName(cloudId, mcName);
				userNameVal = "";
			} else {
				userVal = user;
			}
			
			FileElement fileElement = new FileElement();
			fileElement.setFileCompletePath(backUpImage.getDevicePath());
			fileElement.setFileName(backUpImage.getFileName());
			deleteTimerService.deleteFileEntryFromTrashDirectly(cloudId, userNameVal, cloudName, cl.getCloud(), isSearchEnabled, fileElement, userVal, miniCloud);
		} 
		
		forceUnlockProcess(cl.getCloud().getCloudId(), key);
		return new StatusDetailTO(OPERATION_SUCESS,null,null);
	}

	/**
	 * Matches the path's first segment against every mini cloud of the cloud, ignoring case. A
	 * path with no such segment returns false without a lookup.
	 */
	private boolean isPathInsideMC(int cloudId, String path) {
		String mcNameFromPath = getMCName(path);
		if(StringUtils.isEmpty(mcNameFromPath)) {
			return false;
		}
		List<MiniCloudElement> cloudElementList;
		cloudElementList = miniCloudAccessControlService.getAllMiniClouds(cloudId,"").getMiniClouds();
		boolean isPathInsideMC = false; 
		for (MiniCloudElement miniCloudElement : cloudElementList) {
			if (mcNameFromPath.equalsIgnoreCase(miniCloudElement.getMiniCloudName())) {
				isPathInsideMC = true;
				break;
			}
		}
		return isPathInsideMC;
	}
	
	/**
	 * Returns the element after the first "/", for example "/mc1/a.txt" splits to ["", "mc1",
	 * "a.txt"] and gives "mc1". A path with no "/", such as "a.txt", gives "".
	 */
	private static String getMCName(String path) {
		String[] list = path.split("/");
		if (list != null && list.length < 2) {
			return "";
		}
		return list[1];
	}
}
