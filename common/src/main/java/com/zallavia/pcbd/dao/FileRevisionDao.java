package com.zallavia.pcbd.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.FindAndReplaceOptions;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.DailySyncOverView;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SyncOverView;

/**
 * The versions (FileRevision records, each holding a copy of its consolidated image) of the older
 * sync store, in the cloud's "fileRevision" collection, and the cloud's sync totals: one
 * SyncOverView record and one DailySyncOverView record per day.
 */
@Repository
public class FileRevisionDao extends BaseDao {

	private static final String FILE_REVISION = "fileRevision";
	private static final String CONSOLIDATED_IMAGE = "consolidatedImage";
	private static final String BACK_UP_IMAGE = "backUpImage";
	private static final String SYNC_OVER_VIEW = "syncOverView";
	private static final String DAILY_SYNC_OVER_VIEW = "dailySyncOverView";
	private static final String CONSOLIDATED_IMAGE_ID = "consolidatedImage.id";
	private static final String DELETED = "DELETED";
	private static final String RESTORED = "RESTORED";
	/** Storage place of a file moved to external storage. */
	private static final String EXTERNAL_STORAGE = "ES";

	/** Saves the revision; a new revision gets its id set. */
	public void saveRevision(int cloudId, String cloudName, FileRevision fileRevision) {
		mongoTemplate.save(fileRevision, collection(cloudId, FILE_REVISION));
	}

	/** Removes the revision. */
	public void deleteRevision(int cloudId, String cloudName, FileRevision fileRevision) {
		mongoTemplate.remove(new Query(Criteria.where("id").is(fileRevision.getId())), FileRevision.class,
				collection(cloudId, FILE_REVISION));
	}

	/** The revisions of the consolidated image, latest first. */
	public List<FileRevision> getAllRevisions(int cloudId, String cloudName, ObjectId consoId) {
		return find(cloudId, Criteria.where(CONSOLIDATED_IMAGE_ID).is(consoId));
	}

	/** The latest revision of the consolidated image. */
	public FileRevision getLatestRevision(int cloudId, String cloudName, ObjectId consoId) {
		return findLatest(cloudId, Criteria.where(CONSOLIDATED_IMAGE_ID).is(consoId));
	}

	/** The latest of the consolidated image's revisions. */
	public FileRevision getAllFileRevisionsForConsoId(int cloudId, String cloudName, ObjectId consoId) {
		return findLatest(cloudId, Criteria.where(CONSOLIDATED_IMAGE_ID).is(consoId));
	}

	/** The latest revision of each of the consolidated images. */
	public List<FileRevision> getLatestByRevisionsByConsoIds(int cloudId, String cloudName, List<ObjectId> consoIds,
			String userName) {
		Map<ObjectId, FileRevision> latest = new LinkedHashMap<>();
		for (FileRevision revision : find(cloudId, Criteria.where(CONSOLIDATED_IMAGE_ID).in(consoIds))) {
			latest.putIfAbsent(revision.getConsolidatedImage().getId(), revision);
		}
		return new ArrayList<>(latest.values());
	}

	/**
	 * Ids of the consolidated images whose latest revision has the status (and, when a user name is
	 * given, is that user's), latest first; one page of them when rows is above zero.
	 */
	public List<ObjectId> getLatestFileRevisionConsolidatedIds(int cloudId, String cloudName, String status,
			String userName, int offset, int rows) {
		Map<ObjectId, FileRevision> latest = new LinkedHashMap<>();
		for (FileRevision revision : find(cloudId, new Criteria())) {
			if (revision.getConsolidatedImage() != null) {
				latest.putIfAbsent(revision.getConsolidatedImage().getId(), revision);
			}
		}
		List<ObjectId> consoIds = new ArrayList<>();
		for (Map.Entry<ObjectId, FileRevision> entry : latest.entrySet()) {
			FileRevision revision = entry.getValue();
			if (status.equals(revision.getStatus())
					&& (userName == null || userName.isEmpty() || userName.equals(revision.getUserName()))) {
				consoIds.add(entry.getKey());
			}
		}
		int from = Math.min(Math.max(offset, 0), consoIds.size());
		int to = rows > 0 ? Math.min(from + rows, consoIds.size()) : consoIds.size();
		return new ArrayList<>(consoIds.subList(from, to));
	}

	/** The revisions whose consolidated image lies at or below the path, written since the given time. */
	public List<FileRevision> getAllRevisionsImagesByPath(int cloudId, String cloudName, String path,
			long lastModifiedTime) {
		Criteria criteria = new Criteria().andOperator(Criteria.where("lastModifiedTime").gte(lastModifiedTime),
				new Criteria().orOperator(Criteria.where("consolidatedImage.devicePath").is(path),
						Criteria.where("consolidatedImage.devicePath").regex("^" + Pattern.quote(path + "/"))));
		return find(cloudId, criteria);
	}

	/** Number of revisions with the status. */
	public long getCountOfAllFileRevisionsHavingStatus(int cloudId, String cloudName, String status) {
		return mongoTemplate.count(new Query(Criteria.where("status").is(status)), FileRevision.class,
				collection(cloudId, FILE_REVISION));
	}

	/** Number of live versions (neither deleted nor restored) of the consolidated image. */
	public long getCountOfVersionsForFile(int cloudId, ObjectId consoId) {
		Criteria criteria = Criteria.where(CONSOLIDATED_IMAGE_ID).is(consoId).and("status").nin(DELETED, RESTORED);
		return mongoTemplate.count(new Query(criteria), FileRevision.class, collection(cloudId, FILE_REVISION));
	}

	/** The oldest revision of the consolidated image, when it has more than the given number. */
	public FileRevision getFirstOldRevisionByRevisionNumber(int cloudId, ObjectId consoId, int revisionNumber) {
		Query query = new Query(Criteria.where(CONSOLIDATED_IMAGE_ID).is(consoId));
		if (mongoTemplate.count(query, FileRevision.class, collection(cloudId, FILE_REVISION)) <= revisionNumber) {
			return null;
		}
		query.with(Sort.by(Direction.ASC, "lastModifiedTime").and(Sort.by(Direction.ASC, "id"))).limit(1);
		return mongoTemplate.findOne(query, FileRevision.class, collection(cloudId, FILE_REVISION));
	}

	/**
	 * The not-deleted revision of the consolidated image that comes after the given number of newer
	 * ones, or null when there are no more than that.
	 */
	public FileRevision getPresentRevisionByRevisionNumber(int cloudId, String cloudName, ObjectId consoId,
			int revisionNumber) {
		Query query = latestFirst(Criteria.where(CONSOLIDATED_IMAGE_ID).is(consoId).and("status").ne(DELETED))
				.skip(Math.max(revisionNumber, 0)).limit(1);
		return mongoTemplate.findOne(query, FileRevision.class, collection(cloudId, FILE_REVISION));
	}

	/** The user's present consolidated images that the user shares. */
	public List<ConsolidatedImage> getAllMySharedFiles(int cloudId, String cloudName, String userName) {
		Criteria criteria = Criteria.where("userName").is(userName).and("sharedByMe").is(true).and("sharedTimeStamp")
				.ne(null).and("present").is(true);
		return mongoTemplate.find(new Query(criteria), ConsolidatedImage.class, collection(cloudId, CONSOLIDATED_IMAGE));
	}

	/** Removes the user's revisions except the given ones. */
	public void removeRevisionsByUserName(int cloudId, String userName, List<ObjectId> revisionIdsToKeep) {
		Criteria criteria = Criteria.where("userName").is(userName).and("id").nin(revisionIdsToKeep);
		mongoTemplate.remove(new Query(criteria), FileRevision.class, collection(cloudId, FILE_REVISION));
	}

	/** Removes the user's consolidated images except the given ones. */
	public void removeConsolidatedImagebyUserName(int cloudId, String userName, List<ObjectId> consoIdsToKeep) {
		Criteria criteria = Criteria.where("userName").is(userName).and("id").nin(consoIdsToKeep);
		mongoTemplate.remove(new Query(criteria), ConsolidatedImage.class, collection(cloudId, CONSOLIDATED_IMAGE));
	}

	/**
	 * Whether any of the user's files directly in the folder (path plus name) has a revision not yet
	 * moved to external storage.
	 */
	public boolean isFilesInBlukrypt(int cloudId, String userName, String path, String fileName) {
		Criteria criteria = Criteria.where("userName").is(userName).and("consolidatedImage.devicePath")
				.is(path + "/" + fileName).and("folder").is(false).and("storagePlace").ne(EXTERNAL_STORAGE);
		return mongoTemplate.exists(new Query(criteria), FileRevision.class, collection(cloudId, FILE_REVISION));
	}

	/**
	 * Records where the synced file with the id is stored: on its revision, or on its sync record
	 * in the BackUpImage store.
	 */
	public void updateExternalStorageStatusOfFile(int cloudId, String cloudName, ObjectId syncRevisionId,
			String storagePlace) {
		Query query = new Query(Criteria.where("id").is(syncRevisionId));
		Update update = new Update().set("storagePlace", storagePlace);
		mongoTemplate.updateFirst(query, update, FileRevision.class, collection(cloudId, FILE_REVISION));
		mongoTemplate.updateFirst(query, update, BackUpImage.class, collection(cloudId, BACK_UP_IMAGE));
	}

	/** The cloud's sync totals, or null before the first save. */
	public SyncOverView getSyncOverview(int cloudId) {
		return mongoTemplate.findOne(new Query(), SyncOverView.class, collection(cloudId, SYNC_OVER_VIEW));
	}

	/** Saves the cloud's sync totals; a new record gets its id set. */
	public void saveSyncOverview(int cloudId, SyncOverView syncOverView) {
		mongoTemplate.save(syncOverView, collection(cloudId, SYNC_OVER_VIEW));
	}

	/** The sync totals of the day starting at the given time, or null. */
	public DailySyncOverView getDailySyncOverview(int cloudId, long overViewDate) {
		return mongoTemplate.findOne(new Query(Criteria.where("overViewDate").is(overViewDate)),
				DailySyncOverView.class, collection(cloudId, DAILY_SYNC_OVER_VIEW));
	}

	/** Saves the day's sync totals in place of any earlier ones for that day. */
	public void saveDailySyncOverview(int cloudId, DailySyncOverView dailySyncOverView) {
		mongoTemplate.findAndReplace(new Query(Criteria.where("overViewDate").is(dailySyncOverView.getOverViewDate())),
				dailySyncOverView, FindAndReplaceOptions.options().upsert(), collection(cloudId, DAILY_SYNC_OVER_VIEW));
	}

	private static Query latestFirst(Criteria criteria) {
		return new Query(criteria).with(Sort.by(Direction.DESC, "lastModifiedTime").and(Sort.by(Direction.DESC, "id")));
	}

	private List<FileRevision> find(int cloudId, Criteria criteria) {
		return mongoTemplate.find(latestFirst(criteria), FileRevision.class, collection(cloudId, FILE_REVISION));
	}

	private FileRevision findLatest(int cloudId, Criteria criteria) {
		return mongoTemplate.findOne(latestFirst(criteria).limit(1), FileRevision.class, collection(cloudId, FILE_REVISION));
	}
}
