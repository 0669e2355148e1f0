package com.zallavia.pcbd.dao;

import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.DeletedSearchIndex;
import com.zallavia.pcbd.domain.SearchIndex;

/**
 * The content search index of a cloud: its entries (SearchIndex records, one per file or folder,
 * in the cloud's "searchIndex" collection) and the entries to drop (DeletedSearchIndex records, in
 * the "deletedSearchIndex" collection of the cloud each entry names). An entry inside a mini cloud
 * is known by its path and name; any other by its user, path and name.
 */
@Repository
public class SearchIndexDao extends BaseDao {

	private static final String DELETED_SEARCH_INDEX = "deletedSearchIndex";
	private static final String SEARCH_INDEX = "searchIndex";

	/** Records the entry; one with the id of an earlier entry replaces it. */
	public void addDeleteIndex(DeletedSearchIndex deletedSearchIndex) {
		mongoTemplate.save(deletedSearchIndex, collection(deletedSearchIndex.getCloudId(), DELETED_SEARCH_INDEX));
	}

	/** Stores the entry in its cloud's index in place of any earlier entry for the same file or folder. */
	public void saveSearchIndex(SearchIndex searchIndex) {
		String collection = collection(searchIndex.getCloudId(), SEARCH_INDEX);
		Criteria sameEntry = owner(searchIndex.getUserName(), searchIndex.isMiniCloud())
				.and("abstractFolderUrl").is(searchIndex.getAbstractFolderUrl())
				.and("fileName").is(searchIndex.getFileName());
		mongoTemplate.remove(new Query(sameEntry), SearchIndex.class, collection);
		mongoTemplate.insert(searchIndex, collection);
	}

	/** Marks the entries of the record (by its id) present or not. */
	public void updatePresent(int cloudId, ObjectId recordId, boolean present) {
		mongoTemplate.updateMulti(new Query(Criteria.where("consolidatedImageId").is(recordId)),
				new Update().set("present", present), SearchIndex.class, collection(cloudId, SEARCH_INDEX));
	}

	/**
	 * Removes the entry of the file or folder at the path and name and, for a folder, every entry
	 * below it.
	 */
	public void deleteSearchIndexes(int cloudId, String userName, boolean miniCloud, String folderPath,
			String fileName, boolean folder) {
		Criteria entry = Criteria.where("abstractFolderUrl").is(folderPath).and("fileName").is(fileName);
		Criteria criteria = entry;
		if (folder) {
			String path = folderPath + "/" + fileName;
			criteria = new Criteria().orOperator(entry, Criteria.where("abstractFolderUrl").is(path),
					Criteria.where("abstractFolderUrl").regex("^" + Pattern.quote(path + "/")));
		}
		mongoTemplate.remove(new Query(new Criteria().andOperator(owner(userName, miniCloud), criteria)),
				SearchIndex.class, collection(cloudId, SEARCH_INDEX));
	}

	/** The entries of a mini cloud, or those of the user outside the mini clouds. */
	private static Criteria owner(String userName, boolean miniCloud) {
		if (miniCloud) {
			return Criteria.where("miniCloud").is(true);
		}
		return Criteria.where("miniCloud").ne(true).and("userName").is(userName);
	}
}
