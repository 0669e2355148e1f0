/*
 * Wraps a device list. The field stays null until setDevices runs, and getDevices returns that
 * same list.
 */
package com.zallavia.paracloud.element.response;

import com.zallavia.paracloud.element.DeviceElement;
import java.util.List;

/** A list of devices. */
public class DeviceElementResponse {

	private List<DeviceElement> devices;

	public List<DeviceElement> getDevices() {
		return devices;
	}

	public void setDevices(List<DeviceElement> devices) {
		this.devices = devices;
	}
}
