package com.zallavia.share.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.zallavia.paracloud.element.SharedFileImageElement;
import com.zallavia.pcbd.dao.SharedFileImageDao;
import com.zallavia.pcbd.domain.SharedFileImage;

/**
 * Files shared by link, found by the four keys of the link.
 */
@Service
public class SharedFileImageService {

	@Autowired
	private SharedFileImageDao sharedFileImageDao;

	/** The shared file whose link has these keys, in any cloud, or null when no link has them. */
	public SharedFileImageElement getSharedFileInfo(String key12, String key14, String key18, String key20) {
		SharedFileImage sharedFileImage = sharedFileImageDao.getSharedFileImageByKeys(key12, key14, key18, key20);
		if (sharedFileImage == null) {
			return null;
		}
		SharedFileImageElement element = new SharedFileImageElement();
		element.setCloudName(sharedFileImage.getCloudName());
		element.setDevicePath(sharedFileImage.getDevicePath());
		element.setFileName(sharedFileImage.getFileName());
		element.setPasswordHash(sharedFileImage.getPasswordHash());
		return element;
	}
}
