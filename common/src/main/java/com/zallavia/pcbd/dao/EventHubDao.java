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
}
