package com.zallavia.paracloud.to;

/**
 * The outcome of taking a cloud's batch-operation lock: a status (1 done, 2 another operation in
 * progress) and the basic information that goes with it (the user holding the lock). The callers
 * also hand over a detail, which no one reads, so it is not kept.
 */
public class StatusDetailTO {

	private int status;
	private String basicInfo;

	public StatusDetailTO(int status, String basicInfo, String detail) {
		this.status = status;
		this.basicInfo = basicInfo;
	}

	public int getStatus() {
		return status;
	}

	public String getBasicInfo() {
		return basicInfo;
	}
}
