/*
 * Names one mini cloud to crawl for a device and carries the crawl times, as a bean with plain
 * accessors.
 */
package com.zallavia.paracloud.element;

/**
 * A device's crawl request for one mini cloud, with the times of the current and the last
 * successful crawl.
 */
public class CrawlDeviceElement {

	private String miniCloudId;
	private String miniCloudName;
	/**
	 * Both timestamps are text and are neither parsed nor compared here, so whether the current
	 * crawl is later than the last successful one is left to the caller.
	 */
	private String currentCrawlTimestamp;
	private String lastsuccessfulCrawlTimeStamp;

	public String getMiniCloudId() {
		return miniCloudId;
	}

	public void setMiniCloudId(String miniCloudId) {
		this.miniCloudId = miniCloudId;
	}

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public String getCurrentCrawlTimestamp() {
		return currentCrawlTimestamp;
	}

	public void setCurrentCrawlTimestamp(String currentCrawlTimestamp) {
		this.currentCrawlTimestamp = currentCrawlTimestamp;
	}

	public String getLastsuccessfulCrawlTimeStamp() {
		return lastsuccessfulCrawlTimeStamp;
	}

	public void setLastsuccessfulCrawlTimeStamp(String lastsuccessfulCrawlTimeStamp) {
		this.lastsuccessfulCrawlTimeStamp = lastsuccessfulCrawlTimeStamp;
	}
}
