package com.zallavia.bluvault.udc.helper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.SearchIndex;

/**
 * Builds the content search index entries of synced files and folders, and removes the entries of
 * a file or folder from its cloud's index. Its methods are static, as the sync service calls them
 * without a bean; the DAO they need is handed over when the application starts.
 */
@Component
public class SearchIndexHelper {

	private static SearchIndexDao searchIndexDao;

	@Autowired
	public void setSearchIndexDao(SearchIndexDao searchIndexDao) {
		SearchIndexHelper.searchIndexDao = searchIndexDao;
	}

	/**
	 * The index entries for the record: one entry describing it as it stands now. The caller adds
	 * them to the index (SearchService), where each replaces the earlier entry of the same file.
	 */
	public static List<SearchIndex> addorUpdateIndex(int cloudId, String cloudName, BackUpImage backUpImage) {
		List<SearchIndex> searchIndexs = new ArrayList<>();
		if (backUpImage == null) {
			return searchIndexs;
		}
		SearchIndex searchIndex = new SearchIndex();
		searchIndex.setCloudId(cloudId);
		searchIndex.setCloudName(cloudName);
		searchIndex.setConsolidatedImageId(backUpImage.getId());
		searchIndex.setPresent(backUpImage.isPresent());
		searchIndex.setAbstractFolderUrl(backUpImage.getDevicePath());
		searchIndex.setFileName(backUpImage.getFileName());
		searchIndex.setFolder(backUpImage.isFolder());
		searchIndex.setSize(String.valueOf(backUpImage.getSize()));
		searchIndex.setLastModifiedTime(String.valueOf(backUpImage.getLastServerModifiedTime()));
		searchIndex.setFsPath(backUpImage.getfSPath());
		searchIndex.setUserName(backUpImage.getUserName());
		searchIndex.setMiniCloud(backUpImage.isMiniCloud());
		searchIndexs.add(searchIndex);
		return searchIndexs;
	}

	/** Removes the index entry of the record's file or folder and, for a folder, every entry below it. */
	public static void deleteIndexByFileName(int cloudId, String cloudName, BackUpImage backUpImage) {
		searchIndexDao.deleteSearchIndexes(cloudId, backUpImage.getUserName(), backUpImage.isMiniCloud(),
				backUpImage.getDevicePath(), backUpImage.getFileName(), backUpImage.isFolder());
	}
}
