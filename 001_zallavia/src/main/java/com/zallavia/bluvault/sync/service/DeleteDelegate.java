/*
 * Declares trash clean-up and restore operations against a licensed cloud, each returning a
 * StatusDetailTO and declared to throw checked exceptions.
 */
package com.zallavia.bluvault.sync.service;

import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.to.StatusDetailTO;

import java.io.IOException;

public interface DeleteDelegate {

	StatusDetailTO deleteThrashResources(String token, CloudLicenseTo cloudLicense, int cloudId, boolean v2Device)
			throws IOException;
	
	StatusDetailTO deleteAllOlderThrashResourcesAccordingToVersion(CloudLicenseTo cloudLicense,String filePath) throws IOException;
	
	StatusDetailTO deleteAllOlderThrashResourceExceptCurrent(CloudLicenseTo cloudLicense, String filePath) throws IOException;
	
	/**
	 * Restore takes a destination path, a source code and a nullable boxed timestamp.
	 */
	StatusDetailTO restoreAllResources(String token, boolean v2Device, CloudLicenseTo cloudLicense, int cloudId,
			String destinationPath, int source, Long timeStamp) throws Exception;
	
}
