package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

/**
 * The crawl requests of a device, one per mini cloud.
 */
public class CrawlDeviceElementList {

	private List<CrawlDeviceElement> crawlDeviceElements = new ArrayList<>();

	public List<CrawlDeviceElement> getCrawlDeviceElements() {
		return crawlDeviceElements;
	}

	public void setCrawlDeviceElements(List<CrawlDeviceElement> crawlDeviceElements) {
		this.crawlDeviceElements = crawlDeviceElements;
	}
}
