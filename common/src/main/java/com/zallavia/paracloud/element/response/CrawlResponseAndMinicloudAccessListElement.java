package com.zallavia.paracloud.element.response;

import com.zallavia.paracloud.element.MiniCloudCompleteElementList;

/** The merged crawl answer of a mobile client together with its mini cloud access lists. */
public class CrawlResponseAndMinicloudAccessListElement {

	private CrawlResponseElement crawlRspElement;
	private MiniCloudCompleteElementList minicloudlist;

	public CrawlResponseElement getCrawlRspElement() {
		return crawlRspElement;
	}

	public void setCrawlRspElement(CrawlResponseElement crawlRspElement) {
		this.crawlRspElement = crawlRspElement;
	}

	public MiniCloudCompleteElementList getMinicloudlist() {
		return minicloudlist;
	}

	public void setMinicloudlist(MiniCloudCompleteElementList minicloudlist) {
		this.minicloudlist = minicloudlist;
	}
}
