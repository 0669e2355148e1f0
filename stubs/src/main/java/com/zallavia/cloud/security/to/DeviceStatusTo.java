package com.zallavia.cloud.security.to;

import com.zallavia.pcbd.domain.Device;

/**
 * STAND-IN for the device check's answer: a licence-style status (1500 = valid device) and the
 * device's record (null when the device is not registered).
 */
public class DeviceStatusTo {

	private final int status;
	private final Device device;

	public DeviceStatusTo(int status, Device device) {
		this.status = status;
		this.device = device;
	}

	public int getStatus() {
		return status;
	}

	public Device getDevice() {
		return device;
	}
}
