package com.zallavia.paracloud.constant;

/**
 * Settings read where no cloud is at hand: they come from the default section of the cloud
 * settings ({@code cloud.default.*}).
 */
public final class PCHelperConstant1 {

	private PCHelperConstant1() {
	}

	/** How often a chunk detail update is retried after an optimistic-lock clash. */
	public static int getMaxRetryForChunkUpdate() {
		return CloudConfigRegistry.getDefaultConfig().getMaxRetryForChunkUpdate();
	}
}
