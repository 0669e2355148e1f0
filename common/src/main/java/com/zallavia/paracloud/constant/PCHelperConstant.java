package com.zallavia.paracloud.constant;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Constants of the activity history part. The mount point comes from the setting
 * {@code paracloud.mountpoint}, copied here when the application starts.
 */
@Component
public class PCHelperConstant {

	private static volatile String paracloudMountPoint;

	/** Status of an action queued for a device. */
	public enum EVENTHUB_ACTION_STATUS {
		CREATED
	}

	/** Actions queued for a device. */
	public enum EVENTHUB_ACTION {
		PULL_HISTORICAL_LOGS, BACKUPPOLICY_REFRESH
	}

	public PCHelperConstant(Environment environment) {
		paracloudMountPoint = environment.getRequiredProperty("paracloud.mountpoint");
	}

	/** The folder under which the clouds' data lies on this machine. */
	public static String getPropertyFileValueParacloudMountPoint() {
		return paracloudMountPoint;
	}
}
