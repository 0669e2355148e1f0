/*
 * Declares operations to store a typed push notification message for a user within a tenant, and
 * to list that user's notifications.
 */
package com.zallavia.bluvault.ah.service;

import com.zallavia.paracloud.element.PushNotificationElement;

import java.util.List;

public interface PushNotificationService {

	void saveNotificationToDatabase(int tenantId, String userName, int type, String message);

	List<PushNotificationElement> getallNotificationsForUser(int tenantId,
			String userName, String xPAYLOADInfoHeader);

}
