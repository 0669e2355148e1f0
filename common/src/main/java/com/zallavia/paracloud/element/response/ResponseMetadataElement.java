/*
 * Holds paging figures as plain fields with no checks. Nothing here ties pageNumber,
 * recordsPerPage and totalCount together.
 */
package com.zallavia.paracloud.element.response;

import java.util.Map;

/** Paging metadata of a versioned JSON answer: page, page size, total and the page links. */
public class ResponseMetadataElement {

	/**
	 * The int fields start at 0 and links starts at null until the setters run. totalCount is a
	 * long, so it can go beyond the int range of the page figures.
	 */
	private int recordsPerPage;
	private int pageNumber;
	private long totalCount;
	private Map<String, String> links;

	public int getRecordsPerPage() {
		return recordsPerPage;
	}

	public void setRecordsPerPage(int recordsPerPage) {
		this.recordsPerPage = recordsPerPage;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public Map<String, String> getLinks() {
		return links;
	}

	public void setLinks(Map<String, String> links) {
		this.links = links;
	}
}
