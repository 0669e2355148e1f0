/*
 * Pairs a list of unusual-activity records with their count, which is held as text rather than a
 * number.
 */
package com.zallavia.paracloud.element.response;

import com.zallavia.paracloud.element.UnusualDataActivityHistoryElement;
import java.util.List;

/** A page of unusual data activity alerts and how many it holds. */
public class UDAuditHistoryResponse {

	private List<UnusualDataActivityHistoryElement> audits;
	/**
	 * Nothing here keeps noOfAudits in step with the size of audits, so callers must set both.
	 */
	private String noOfAudits;

	public List<UnusualDataActivityHistoryElement> getAudits() {
		return audits;
	}

	public void setAudits(List<UnusualDataActivityHistoryElement> audits) {
		this.audits = audits;
	}

	public String getNoOfAudits() {
		return noOfAudits;
	}

	public void setNoOfAudits(String noOfAudits) {
		this.noOfAudits = noOfAudits;
	}
}
