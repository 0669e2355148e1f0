package com.zallavia.helper.constant;

/**
 * Constants shared by all parts.
 */
public final class GeneralHelperConstant {

	/** The separator between names in cloud and server paths. */
	public static final String CLOUD_PATH_SEPARATOR = "/";

	private GeneralHelperConstant() {
	}
}
