package com.zallavia.rf.service;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zallavia.pcbd.dao.SearchIndexDao;
import com.zallavia.pcbd.domain.SearchIndex;

/**
 * Keeps the content search index of each cloud: stores the entries built for uploaded, copied,
 * moved or restored files (each in place of the earlier entry of the same file) and marks the
 * entries of deleted or restored records.
 */
@Service
public class SearchService {

	/** The status that marks an entry present again; any other marks it deleted. */
	private static final String ACTIVE = "ACTIVE";

	@Autowired
	private SearchIndexDao searchIndexDao;

	/** Stores the entries; a null list stores nothing. */
	public void addFilesToTable(List<SearchIndex> searchIndexs, String cloudName) {
		if (searchIndexs == null) {
			return;
		}
		for (SearchIndex searchIndex : searchIndexs) {
			addFileToTable(searchIndex, cloudName);
		}
	}

	/** Stores the entry under the cloud it names; a null entry is skipped. */
	public void addFileToTable(SearchIndex searchIndex, String cloudName) {
		if (searchIndex == null) {
			return;
		}
		if (searchIndex.getCloudName() == null) {
			searchIndex.setCloudName(cloudName);
		}
		searchIndexDao.saveSearchIndex(searchIndex);
	}

	/**
	 * Marks the entries of the record with the given id present ("ACTIVE") or deleted (any other
	 * status, "DELETED" in practice).
	 */
	public void updateDeleteFileIndex(int cloudId, String cloudName, String id, String status) {
		searchIndexDao.updatePresent(cloudId, new ObjectId(id), ACTIVE.equalsIgnoreCase(status));
	}
}
