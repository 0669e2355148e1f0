package com.zallavia.paracloud.element;

/** The mini clouds a user may sync and those closed to the user. */
public class MiniCloudCompleteElementList {

	private MiniCloudElementList userMiniClouds;
	private MiniCloudElementList restrictedMiniClouds;

	public MiniCloudElementList getUserMiniClouds() {
		return userMiniClouds;
	}

	public void setUserMiniClouds(MiniCloudElementList userMiniClouds) {
		this.userMiniClouds = userMiniClouds;
	}

	public MiniCloudElementList getRestrictedMiniClouds() {
		return restrictedMiniClouds;
	}

	public void setRestrictedMiniClouds(MiniCloudElementList restrictedMiniClouds) {
		this.restrictedMiniClouds = restrictedMiniClouds;
	}
}
