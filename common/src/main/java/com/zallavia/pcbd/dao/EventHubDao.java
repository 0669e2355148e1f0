package com.zallavia.pcbd.dao;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.EventHub;

/**
 * The queue of actions for the devices' agents (pull logs, refresh the backup policy), and the
 * API gateway settings of the cloud.
 */
@Repository
public class EventHubDao extends BaseDao {

	private static final String EVENT_HUB = "eventHub";
	private static final String API_GATEWAY_PROPERTIES = "apiGateWayProperties";

	/** The queued actions for the user and device the given action is for. */
	public List<EventHub> getActionsByUserNameAndActionByDeviceUUID(int cloudId, String cloudName,
			EventHub eventHub) {
		Query query = new Query(Criteria.where("actionToUserName").is(eventHub.getActionToUserName())
				.and("actionToDeviceUUID").is(eventHub.getActionToDeviceUUID()));
		return mongoTemplate.find(query, EventHub.class, collection(cloudId, EVENT_HUB));
	}

	/** Queues the action. */
	public void saveAction(int cloudId, String cloudName, EventHub eventHub) {
		mongoTemplate.insert(eventHub, collection(cloudId, EVENT_HUB));
	}

	/** The cloud's API gateway settings, or null when it has none. */
	public ApiGateWayProperties getApiGateWayProperties(int cloudId) {
		return mongoTemplate.findOne(new Query(), ApiGateWayProperties.class,
				collection(cloudId, API_GATEWAY_PROPERTIES));
	}

	/** Removes the actions with these names queued for the device. */
	public void deleteActionsForDevice(int cloudId, String deviceUUID, List<String> actions) {
		Query query = new Query(Criteria.where("actionToDeviceUUID").is(deviceUUID).and("action").in(actions));
		mongoTemplate.remove(query, EventHub.class, collection(cloudId, EVENT_HUB));
	}

	/** The restore requested for the device (collection "restoreEvents"), or null. */
	public com.zallavia.pcbd.domain.RestoreEvents getRestoreEventByDeviceUUID(int cloudId, String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
		return mongoTemplate.findOne(query, com.zallavia.pcbd.domain.RestoreEvents.class,
				collection(cloudId, "restoreEvents"));
	}

	/** Sets the status of the restore requested for the device. */
	public void updateRestoreEventsStatus(int cloudId, String deviceUUID, String status) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
		mongoTemplate.updateFirst(query, new org.springframework.data.mongodb.core.query.Update().set("status", status),
				com.zallavia.pcbd.domain.RestoreEvents.class, collection(cloudId, "restoreEvents"));
	}
}
