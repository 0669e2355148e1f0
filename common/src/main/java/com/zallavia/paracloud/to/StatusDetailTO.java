package com.zallavia.paracloud.to;

/**
 * The outcome of taking a cloud's batch-operation lock: a status (1 done, 2 another operation in
 * progress), the basic information that goes with it (the user holding the lock) and an optional
 * detail.
 */
public class StatusDetailTO {

	private int status;
	private String basicInfo;
	private String detail;

	public StatusDetailTO(int status, String basicInfo, String detail) {
		this.status = status;
		this.basicInfo = basicInfo;
		this.detail = detail;
	}

	public int getStatus() {
		return status;
	}

	public String getBasicInfo() {
		return basicInfo;
	}

	public String getDetail() {
		return detail;
	}
}
