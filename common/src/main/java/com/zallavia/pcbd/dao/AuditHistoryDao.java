package com.zallavia.pcbd.dao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.UnusualDataActivityHistory;

/**
 * The activity (audit) history of a cloud and its unusual-activity alerts, each kind in its own
 * per-cloud collection. In an audit record the user is actionByUserName and the device is
 * actionUsingObject. Pages and counts are newest first.
 */
@Repository
public class AuditHistoryDao extends BaseDao {

	private static final Logger logger = LogManager.getLogger(AuditHistoryDao.class);

	private static final String AUDIT_HISTORY = "auditHistory";
	private static final String UNUSUAL_ACTIVITY = "unusualDataActivityHistory";

	/** Records per batch of the Excel exports; the exports pass the batch number as skip. */
	private static final int EXPORT_BATCH_SIZE = 1000;

	private static final String MC_DATE_FORMAT = "MM/dd/yyyy";

	public void saveAudit(int cloudId, String cloudName, AuditHistory audit) {
		mongoTemplate.insert(audit, collection(cloudId, AUDIT_HISTORY));
	}

	/** Saves by id, so saving the same record again rewrites it instead of adding a copy. */
	public void saveAudit(int cloudId, String cloudName, UnusualDataActivityHistory audit) {
		mongoTemplate.save(audit, collection(cloudId, UNUSUAL_ACTIVITY));
	}

	public List<AuditHistory> getAllAuditsByDeviceAndUser(int cloudId, String cloudName, String device, String user,
			int offset, int rows) {
		Criteria criteria = Criteria.where("actionByUserName").is(user).and("actionUsingObject").is(device);
		return findAuditPage(cloudId, criteria, offset, rows);
	}

	public List<AuditHistory> getAllAuditsByUser(int cloudId, String cloudName, String user, int offset, int rows) {
		return findAuditPage(cloudId, Criteria.where("actionByUserName").is(user), offset, rows);
	}

	public List<AuditHistory> getAllAuditsByDevice(int cloudId, String cloudName, String device, int offset,
			int rows) {
		return findAuditPage(cloudId, Criteria.where("actionUsingObject").is(device), offset, rows);
	}

	public List<AuditHistory> getAuditsByIndex(int cloudId, String cloudName, int offset, int rows) {
		return findAuditPage(cloudId, new Criteria(), offset, rows);
	}

	public long getAllAuditsCountByDeviceAndUser(int cloudId, String cloudName, String device, String user) {
		Criteria criteria = Criteria.where("actionByUserName").is(user).and("actionUsingObject").is(device);
		return countAudits(cloudId, criteria);
	}

	public long getAllAuditsCountByUser(int cloudId, String cloudName, String user) {
		return countAudits(cloudId, Criteria.where("actionByUserName").is(user));
	}

	public long getAllAuditsCountByDevice(int cloudId, String cloudName, String device) {
		return countAudits(cloudId, Criteria.where("actionUsingObject").is(device));
	}

	public long getAuditsCountByIndex(int cloudId, String cloudName) {
		return countAudits(cloudId, new Criteria());
	}

	/** Failed sync uploads of the user, on the given device when one is given. */
	public List<AuditHistory> getAuditsByDeviceAndUserForSyncFailedFiles(int cloudId, String cloudName,
			String device, String user, int offset, int rows) {
		return findAuditPage(cloudId, syncFailedCriteria(device, user), offset, rows);
	}

	public long getAuditHistoryTotalCountForSyncFailedFiles(int cloudId, String cloudName, String device,
			String user) {
		return countAudits(cloudId, syncFailedCriteria(device, user));
	}

	/** Audits inside the named mini clouds, in the date range (see miniCloudCriteria). */
	public List<AuditHistory> getAllAuditsByMC(int cloudId, List<String> mcNames, String fromDate, String toDate,
			int offset, int rows) {
		Criteria criteria = miniCloudCriteria(fromDate, toDate).and("mcName").in(mcNames);
		return findAuditPage(cloudId, criteria, offset, rows);
	}

	/** Audits inside any mini cloud, in the date range. */
	public List<AuditHistory> getAuditsByMCIndex(int cloudId, String fromDate, String toDate, int offset, int rows) {
		return findAuditPage(cloudId, miniCloudCriteria(fromDate, toDate), offset, rows);
	}

	public long getAllAuditsCountByMC(int cloudId, List<String> mcNames, String fromDate, String toDate) {
		return countAudits(cloudId, miniCloudCriteria(fromDate, toDate).and("mcName").in(mcNames));
	}

	public long getAuditsCountByMCIndex(int cloudId, String fromDate, String toDate) {
		return countAudits(cloudId, miniCloudCriteria(fromDate, toDate));
	}

	/** Removes the audits older than the given time. */
	public void deleteRecordsBasedOnTimeStamp(int cloudId, String cloudName, long timeStamp) {
		Query query = new Query(Criteria.where("timestamp").lt(timeStamp));
		mongoTemplate.remove(query, AuditHistory.class, collection(cloudId, AUDIT_HISTORY));
	}

	/** Removes the unusual-activity alerts older than the given time. */
	public void deleteUnusualActivityRecordsBasedOnTimeStamp(int cloudId, String cloudName, long timeStamp) {
		Query query = new Query(Criteria.where("timestamp").lt(timeStamp));
		mongoTemplate.remove(query, UnusualDataActivityHistory.class, collection(cloudId, UNUSUAL_ACTIVITY));
	}

	/** Removes every audit the user made. */
	public void deleteRecordsForUser(int cloudId, String cloudName, String userName) {
		Query query = new Query(Criteria.where("actionByUserName").is(userName));
		mongoTemplate.remove(query, AuditHistory.class, collection(cloudId, AUDIT_HISTORY));
	}

	/**
	 * One export batch of the user's audits between start and end (inclusive), oldest first; skip is
	 * the batch number. An empty list ends the export.
	 */
	public List<AuditHistory> getAllAuditsForUsersAndDuration(int cloudId, String user, long start, long end,
			int skip) {
		Query query = exportQuery(Criteria.where("actionByUserName").is(user), start, end, skip);
		return mongoTemplate.find(query, AuditHistory.class, collection(cloudId, AUDIT_HISTORY));
	}

	/** The same batches over the user's unusual-activity alerts. */
	public List<UnusualDataActivityHistory> getAllAuditsForUAD(int cloudId, String user, long start, long end,
			int skip) {
		Query query = exportQuery(Criteria.where("userName").is(user), start, end, skip);
		return mongoTemplate.find(query, UnusualDataActivityHistory.class, collection(cloudId, UNUSUAL_ACTIVITY));
	}

	/**
	 * Counts the alerts of the device and user (each only when given). active limits the count to
	 * active alerts; onlyRansomware limits it to possible ransomware, except in the audit-history
	 * view (isAuditHistory), which shows every kind.
	 */
	public long getUnusualActivityCount(int cloudId, String cloudName, String deviceName, String userName,
			boolean active, boolean onlyRansomware, boolean isAuditHistory) {
		Query query = new Query(unusualActivityCriteria(deviceName, userName, active, onlyRansomware, isAuditHistory));
		return mongoTemplate.count(query, UnusualDataActivityHistory.class, collection(cloudId, UNUSUAL_ACTIVITY));
	}

	/** One page of the alerts, newest first, with the filters of getUnusualActivityCount. */
	public List<UnusualDataActivityHistory> getAllUnusualActivitiesForDevice(int cloudId, String cloudName,
			String device, String user, int offset, int rows, boolean activeOnly, boolean onlyRansomware,
			boolean isAuditHistory) {
		Query query = new Query(unusualActivityCriteria(device, user, activeOnly, onlyRansomware, isAuditHistory));
		query.with(newestFirst());
		page(query, offset, rows);
		return mongoTemplate.find(query, UnusualDataActivityHistory.class, collection(cloudId, UNUSUAL_ACTIVITY));
	}

	/** The alert with the given id, or null when the id is unknown or not an ObjectId. */
	public UnusualDataActivityHistory getEventBasedOnId(String id, int cloudId) {
		if (id == null || !ObjectId.isValid(id)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(id), UnusualDataActivityHistory.class,
				collection(cloudId, UNUSUAL_ACTIVITY));
	}

	/** Sets one alert active or resolved. */
	public void updateUnusualActivityaction(String id, int cloudId, boolean active) {
		if (id == null || !ObjectId.isValid(id)) {
			logger.debug("no unusual activity with id " + id);
			return;
		}
		Query query = new Query(Criteria.where("id").is(new ObjectId(id)));
		mongoTemplate.updateFirst(query, new Update().set("active", active), UnusualDataActivityHistory.class,
				collection(cloudId, UNUSUAL_ACTIVITY));
	}

	/** Sets every alert of the device active or resolved. */
	public void updateAllUnusualActivities(String deviceUUID, int cloudId, boolean active) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
		mongoTemplate.updateMulti(query, new Update().set("active", active), UnusualDataActivityHistory.class,
				collection(cloudId, UNUSUAL_ACTIVITY));
	}

	private List<AuditHistory> findAuditPage(int cloudId, Criteria criteria, int offset, int rows) {
		Query query = new Query(criteria).with(newestFirst());
		page(query, offset, rows);
		return mongoTemplate.find(query, AuditHistory.class, collection(cloudId, AUDIT_HISTORY));
	}

	private long countAudits(int cloudId, Criteria criteria) {
		return mongoTemplate.count(new Query(criteria), AuditHistory.class, collection(cloudId, AUDIT_HISTORY));
	}

	private static Sort newestFirst() {
		return Sort.by(Sort.Direction.DESC, "timestamp", "_id");
	}

	/** rows of 0 or less means no limit. */
	private static void page(Query query, int offset, int rows) {
		if (offset > 0) {
			query.skip(offset);
		}
		if (rows > 0) {
			query.limit(rows);
		}
	}

	private static Query exportQuery(Criteria userCriteria, long start, long end, int skip) {
		Query query = new Query(userCriteria.and("timestamp").gte(start).lte(end));
		query.with(Sort.by(Sort.Direction.ASC, "timestamp", "_id"));
		query.skip((long) Math.max(skip, 0) * EXPORT_BATCH_SIZE).limit(EXPORT_BATCH_SIZE);
		return query;
	}

	private static Criteria syncFailedCriteria(String device, String user) {
		Criteria criteria = Criteria.where("actionType").is(PCActionTypes.FILE_UPLOAD_FAILED.getActionTypeValue())
				.and("actionByUserName").is(user);
		if (device != null && !device.isEmpty()) {
			criteria.and("actionUsingObject").is(device);
		}
		return criteria;
	}

	private static Criteria unusualActivityCriteria(String deviceName, String userName, boolean activeOnly,
			boolean onlyRansomware, boolean isAuditHistory) {
		Criteria criteria = new Criteria();
		if (deviceName != null && !deviceName.isEmpty()) {
			criteria.and("deviceName").is(deviceName);
		}
		if (userName != null && !userName.isEmpty()) {
			criteria.and("userName").is(userName);
		}
		if (activeOnly) {
			criteria.and("active").is(true);
		}
		if (onlyRansomware && !isAuditHistory) {
			criteria.and("possibleRansomeware").is(true);
		}
		return criteria;
	}

	/**
	 * Mini-cloud audits whose time lies in the range of the fromDate/toDate headers. A header holds
	 * either milliseconds since the epoch or a day as MM/dd/yyyy (from the start of fromDate to the
	 * end of toDate, server time zone); an empty or unreadable header leaves that side open.
	 */
	private static Criteria miniCloudCriteria(String fromDate, String toDate) {
		Criteria criteria = Criteria.where("miniCloud").is(true);
		Long from = parseDate(fromDate, false);
		Long to = parseDate(toDate, true);
		if (from != null && to != null) {
			criteria.and("timestamp").gte(from).lte(to);
		} else if (from != null) {
			criteria.and("timestamp").gte(from);
		} else if (to != null) {
			criteria.and("timestamp").lte(to);
		}
		return criteria;
	}

	private static Long parseDate(String date, boolean endOfDay) {
		if (date == null || date.trim().isEmpty()) {
			return null;
		}
		String value = date.trim();
		if (value.chars().allMatch(Character::isDigit)) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				logger.error("Unreadable date " + value + ": " + e.getMessage());
				return null;
			}
		}
		SimpleDateFormat format = new SimpleDateFormat(MC_DATE_FORMAT);
		format.setLenient(false);
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(format.parse(value));
			if (endOfDay) {
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				calendar.set(Calendar.MILLISECOND, 999);
			}
			return calendar.getTimeInMillis();
		} catch (ParseException e) {
			logger.error("Unreadable date " + value + ": " + e.getMessage());
			return null;
		}
	}
}
