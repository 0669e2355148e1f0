/*
 * Holds mini clouds as one list object.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/** A list of mini clouds. */
public class MiniCloudElementList {

	/**
	 * Empty until replaced; MiniCloudElement equality goes by name, so contains or remove here
	 * match on name alone.
	 */
	private List<MiniCloudElement> miniClouds = new ArrayList<>();

	public List<MiniCloudElement> getMiniClouds() {
		return miniClouds;
	}

	public void setMiniClouds(List<MiniCloudElement> miniClouds) {
		this.miniClouds = miniClouds;
	}
}
