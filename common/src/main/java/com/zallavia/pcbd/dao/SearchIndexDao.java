package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.DeletedSearchIndex;

/**
 * The search index entries to drop (DeletedSearchIndex records), in the "deletedSearchIndex"
 * collection of the cloud each entry names.
 */
@Repository
public class SearchIndexDao extends BaseDao {

	private static final String DELETED_SEARCH_INDEX = "deletedSearchIndex";

	/** Records the entry; one with the id of an earlier entry replaces it. */
	public void addDeleteIndex(DeletedSearchIndex deletedSearchIndex) {
		mongoTemplate.save(deletedSearchIndex, collection(deletedSearchIndex.getCloudId(), DELETED_SEARCH_INDEX));
	}
}
