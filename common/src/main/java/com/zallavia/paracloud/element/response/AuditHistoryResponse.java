package com.zallavia.paracloud.element.response;

import com.zallavia.paracloud.element.AuditHistoryElement;
import java.util.List;

/** A page of audit history entries and how many it holds. */
public class AuditHistoryResponse {

	private List<AuditHistoryElement> audits;
	private String noOfAudits;

	public List<AuditHistoryElement> getAudits() {
		return audits;
	}

	public void setAudits(List<AuditHistoryElement> audits) {
		this.audits = audits;
	}

	public String getNoOfAudits() {
		return noOfAudits;
	}

	public void setNoOfAudits(String noOfAudits) {
		this.noOfAudits = noOfAudits;
	}
}
