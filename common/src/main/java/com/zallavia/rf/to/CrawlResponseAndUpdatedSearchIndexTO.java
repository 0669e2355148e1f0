/*
 * Plain holder with no logic: both fields start null and are set and read only through the
 * accessors, so a caller that sets nothing gets null from either getter.
 */
package com.zallavia.rf.to;

import com.zallavia.paracloud.element.response.CrawlResponseElement;
import com.zallavia.pcbd.domain.SearchIndex;
import java.util.List;

/** A crawl answer together with the search index entries the crawl changed. */
public class CrawlResponseAndUpdatedSearchIndexTO {

	private CrawlResponseElement crawlResponseElement;
	private List<SearchIndex> searchIndexs;

	public CrawlResponseElement getCrawlResponseElement() {
		return crawlResponseElement;
	}

	public void setCrawlResponseElement(CrawlResponseElement crawlResponseElement) {
		this.crawlResponseElement = crawlResponseElement;
	}

	public List<SearchIndex> getSearchIndexs() {
		return searchIndexs;
	}

	public void setSearchIndexs(List<SearchIndex> searchIndexs) {
		// The list is stored as given, not copied, so later changes to it show through
		// getSearchIndexs.
		this.searchIndexs = searchIndexs;
	}
}
