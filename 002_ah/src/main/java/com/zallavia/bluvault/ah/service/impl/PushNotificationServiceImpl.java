/*
 * Stores and lists push notifications through the notification DAO. Saving looks up an existing
 * record by cloud, notification type and path: when one exists only its timestamp is refreshed, so
 * repeated events of the same type and path reuse one record instead of adding more. Listing
 * copies each stored notification into an element and adds a display message derived from its
 * action code.
 */
package com.zallavia.bluvault.ah.service.impl;

import com.zallavia.bluvault.ah.service.PushNotificationService;
import com.zallavia.helper.constant.PushNotificationHelper;
import com.zallavia.paracloud.element.PushNotificationElement;
import com.zallavia.pcbd.dao.PushNotificationDao;
import com.zallavia.pcbd.domain.PushNotification;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PushNotificationServiceImpl implements PushNotificationService{

	private static Logger logger = LogManager.getLogger(PushNotificationServiceImpl.class);
	
	@Autowired
	private PushNotificationDao pushNotificationDao;

	public void setPushNotificationDao(PushNotificationDao pushNotificationDao) {
		this.pushNotificationDao = pushNotificationDao;
	}

	@Override
	public void saveNotificationToDatabase(int cloudId, String userName,
			int notiType, String path) {
		// The lookup key is cloud, type and path; userName is only used when saving.
		PushNotification pushNotification = pushNotificationDao.getNotificationsForStatus(cloudId, notiType,path);
		if (pushNotification == null) {
			logger.debug("New notification....");
			pushNotification = new PushNotification();
			pushNotification.setAction(notiType);
			// The path argument is stored in the action-by-user-name field.
			pushNotification.setActionByUserName(path);
			pushNotification.setTimestamp(System.currentTimeMillis());
			pushNotificationDao.saveNotification(cloudId,userName, pushNotification);
		} else {
			logger.debug("Notification already present....");
			// An existing record keeps its action and path; only the time moves before it is saved
			// again.
			pushNotification.setTimestamp(System.currentTimeMillis());
			pushNotificationDao.saveNotification(cloudId,userName, pushNotification);
		}

	}

	@Override
	public List<PushNotificationElement> getallNotificationsForUser(int cloudId, String cloudName, String userName) {
		List<PushNotification> notiList = pushNotificationDao.getNotificationsForUser(cloudId,userName);
		// Expects a non-null list, since size is read before the empty check below.
		logger.debug("Notification list size>>>" + notiList.size());
		List<PushNotificationElement> notiElementList = new ArrayList<PushNotificationElement>();
		if(!CollectionUtils.isEmpty(notiList)){
			for(PushNotification noti : notiList){
				PushNotificationElement notiElement = new PushNotificationElement();
				// The display message is set after the bean copy, so the helper's value wins.
				BeanUtils.copyProperties(noti, notiElement);
				String displayMsg = PushNotificationHelper.getCurrentStatus(noti.getAction());
				notiElement.setDisplayMsg(displayMsg);
				notiElementList.add(notiElement);
			}
		}
		// Empty, not null, when the user has no notifications.
		return notiElementList;
	}

}
