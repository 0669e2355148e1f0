/*
 * Declares getsignedurl, which turns a cloud and a backup image into a signed URL string.
 */
package com.zallavia.bluvault.sync.service;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;

public interface SyncDownloadService {

	String getsignedurl(Cloud cloud, BackUpImage backUpImage);

	
}
