/*
 * Holds a report request's filters as plain values; nothing is checked or parsed here, so the
 * dates stay text until a caller reads them.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

/**
 * Filters of a backup report: a date range (MM/dd/yyyy), policy names and a failure reason.
 */
public class ReportQueryElement {

	private String startDate;
	private String endDate;
	/**
	 * The list is stored and returned as the same reference, and it is null when no policy filter
	 * was set.
	 */
	private List<String> policyNames;
	private String reason;

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public List<String> getPolicyNames() {
		return policyNames;
	}

	public void setPolicyNames(List<String> policyNames) {
		this.policyNames = policyNames;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
