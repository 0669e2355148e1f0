/*
 * Builds a signed download URL for a backed-up file. It uses the sync-upload blob credentials and
 * the container name derived from the cloud's name. The URL stays valid for the number of minutes
 * set in the cloud's report-retention property.
 */
package com.zallavia.bluvault.sync.service.impl;

import com.zallavia.bluvault.sas.helper.BlobStorageHelper;
import com.zallavia.bluvault.sas.helper.ContainerNames;
import com.zallavia.bluvault.sync.service.SyncDownloadService;
import com.zallavia.bluvault.udc.service.CloudSettingsService;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BlobCredentials;
import com.zallavia.pcbd.domain.Cloud;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SyncdownloadServiceImpl implements SyncDownloadService{

	@Autowired
	BlobStorageHelper blobStorageHelper;
	
	@Autowired
	CloudSettingsService cloudSettingsService;
	
	private static Logger logger = LogManager.getLogger(SyncdownloadServiceImpl.class);
	
	@Override
	public String getsignedurl(Cloud cloud, BackUpImage bkpImage)
	{
		BlobCredentials credentials=blobStorageHelper.getBlobCredentials(ContainerNames.TYPE.SYNCUPLOAD.getProductType());
		String containerNameTemp =blobStorageHelper.checkPreConditionForCreateContainer(cloud.getCloudName());
		CloudPropertyElement cp=cloudSettingsService.getCloudPropertyElement(cloud.getCloudId());	
		// This report-retention setting also serves as the download link's validity, in minutes.
		int validForMin=cp.getNoOfMinutesToKeepReports();
		// The object is addressed by the image's fSPath, and its file name is passed separately
		// along with a final false flag.
		String signedURL=blobStorageHelper.generateSignedUrl(credentials.getIdentity(),credentials.getCredential(),containerNameTemp,bkpImage.getfSPath(),validForMin,bkpImage.getFileName(),false);
		return signedURL;
	}
}
