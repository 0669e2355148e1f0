/*
 * Holds one ResourceSyncService reference, supplied only through the setter below.
 */
package com.zallavia.bluvault.sync.util;

import com.zallavia.bluvault.sync.service.ResourceSyncService;

public class ResourceUtils{

	private ResourceSyncService resourceService;

	public void setResourceService(ResourceSyncService resourceService) {
		this.resourceService = resourceService;
	}


}
