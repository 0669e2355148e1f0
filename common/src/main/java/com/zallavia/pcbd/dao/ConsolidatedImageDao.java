package com.zallavia.pcbd.dao;

import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.ConsolidatedImage;

/**
 * The consolidated images of the older sync store: one record per synced file or folder (its
 * versions are FileRevision records), in the cloud's "consolidatedImage" collection. A non-empty
 * user name narrows a lookup to that user's records; inside a mini cloud callers pass an empty one.
 */
@Repository
public class ConsolidatedImageDao extends BaseDao {

	private static final String CONSOLIDATED_IMAGE = "consolidatedImage";

	/** The record of the path and name, present or not. */
	public ConsolidatedImage getConsolidatedImageDBRecordByDevicePath(int cloudId, String userName,
			String cloudName, String devicePath, String fileName) {
		return findLatest(cloudId, entry(userName, devicePath, fileName));
	}

	/** The present record of the path and name. */
	public ConsolidatedImage getExistingConsolidatedImageDBRecordByDevicePath(int cloudId, String userName,
			String cloudName, String devicePath, String fileName) {
		return findLatest(cloudId, entry(userName, devicePath, fileName).and("present").is(true));
	}

	/** The present record of the path and name. */
	public ConsolidatedImage getExistingDBRecordByDevicePath(int cloudId, String userName, String cloudName,
			String devicePath, String fileName) {
		return findLatest(cloudId, entry(userName, devicePath, fileName).and("present").is(true));
	}

	/** The present folder record of the path and name. */
	public ConsolidatedImage getExistingConsolidatedImageDBRecordByDevicePathForFolder(int cloudId, String userName,
			String cloudName, String devicePath, String fileName) {
		return findLatest(cloudId, entry(userName, devicePath, fileName).and("present").is(true).and("folder").is(true));
	}

	/** The latest folder record of the path and name, present or deleted. */
	public ConsolidatedImage getExistingConsolidatedImageDBRecordByDevicePathForFolderLatest(int cloudId,
			String userName, String cloudName, String devicePath, String fileName) {
		return findLatest(cloudId, entry(userName, devicePath, fileName).and("folder").is(true));
	}

	/** The present records at or below the path that were written up to the given time. */
	public List<ConsolidatedImage> getAllExistingRecordsBeforeCurrentTimeStamp(int cloudId, String userName,
			String cloudName, long currentTimeStamp, String path) {
		Criteria criteria = owner(userName).and("present").is(true).and("crawlStartTimestamp").lte(currentTimeStamp);
		return find(cloudId, new Criteria().andOperator(criteria, atOrBelow(path)));
	}

	/** The present, shared records at or below the path whose shared-by-me flag is the given one. */
	public List<ConsolidatedImage> getAllSharedFilesByDevicePath(int cloudId, String userName, String cloudName,
			String path, boolean sharedByMe) {
		Criteria criteria = owner(userName).and("present").is(true).and("sharedTimeStamp").ne(null)
				.and("sharedByMe").is(sharedByMe);
		return find(cloudId, new Criteria().andOperator(criteria, atOrBelow(path)));
	}

	/** The present records directly in the folder. */
	public List<ConsolidatedImage> getChildrenByFolder(int cloudId, String userName, String cloudName,
			String folderPath) {
		return find(cloudId, owner(userName).and("devicePath").is(folderPath).and("present").is(true));
	}

	/** Whether any present record lies at or below the path. */
	public Boolean isDestinationPathExists(int cloudId, String userName, String cloudName, String path) {
		Criteria criteria = new Criteria().andOperator(owner(userName).and("present").is(true), atOrBelow(path));
		return mongoTemplate.exists(new Query(criteria), ConsolidatedImage.class, collection(cloudId, CONSOLIDATED_IMAGE));
	}

	/** Saves the record; a new record gets its id set. */
	public void saveToConsolidatedImageDB(int cloudId, String cloudName, ConsolidatedImage consolidatedImage) {
		mongoTemplate.save(consolidatedImage, collection(cloudId, CONSOLIDATED_IMAGE));
	}

	/** Marks a deleted folder record present again. */
	public void updateDeletedFolder(int cloudId, ObjectId id) {
		mongoTemplate.updateFirst(new Query(Criteria.where("id").is(id)), new Update().set("present", true),
				ConsolidatedImage.class, collection(cloudId, CONSOLIDATED_IMAGE));
	}

	/** All records, or the user's when a user name is given. */
	private static Criteria owner(String userName) {
		if (userName == null || userName.isEmpty()) {
			return new Criteria();
		}
		return Criteria.where("userName").is(userName);
	}

	private static Criteria entry(String userName, String devicePath, String fileName) {
		return owner(userName).and("devicePath").is(devicePath).and("fileName").is(fileName);
	}

	/** The path itself or any path below it. */
	private static Criteria atOrBelow(String path) {
		return new Criteria().orOperator(Criteria.where("devicePath").is(path),
				Criteria.where("devicePath").regex("^" + Pattern.quote(path + "/")));
	}

	private static Query latestFirst(Criteria criteria) {
		return new Query(criteria).with(Sort.by(Direction.DESC, "crawlStartTimestamp").and(Sort.by(Direction.DESC, "id")));
	}

	private List<ConsolidatedImage> find(int cloudId, Criteria criteria) {
		return mongoTemplate.find(latestFirst(criteria), ConsolidatedImage.class, collection(cloudId, CONSOLIDATED_IMAGE));
	}

	private ConsolidatedImage findLatest(int cloudId, Criteria criteria) {
		return mongoTemplate.findOne(latestFirst(criteria).limit(1), ConsolidatedImage.class,
				collection(cloudId, CONSOLIDATED_IMAGE));
	}
}
