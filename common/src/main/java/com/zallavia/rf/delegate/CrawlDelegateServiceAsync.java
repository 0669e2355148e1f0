package com.zallavia.rf.delegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import com.zallavia.paracloud.element.CrawlDeviceElement;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.response.CrawlResponseElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.rf.to.CrawlResponseAndUpdatedSearchIndexTO;

/**
 * Runs the crawl delta of several crawl elements (the user's space and mini clouds) in the
 * background. The caller gets a poll id; the status of the work ("InProgress", "Completed" or
 * "Failed") and, once completed, the merged result are kept in this process under the cloud id
 * and poll id, and read back with them. Polls are dropped a day after they started.
 */
@Service
public class CrawlDelegateServiceAsync {

	private static final Logger logger = LogManager.getLogger(CrawlDelegateServiceAsync.class);

	static final String IN_PROGRESS = "InProgress";
	static final String COMPLETED = "Completed";
	static final String FAILED = "Failed";
	/** The status of a poll id that is unknown (or dropped). */
	static final String NOT_FOUND = "NotFound";

	/** How long a poll's status and result are kept. */
	private static final long KEEP_MILLIS = 24L * 60 * 60 * 1000;

	private final Map<String, DeltaPoll> polls = new ConcurrentHashMap<>();

	@Autowired
	private CrawlDelegateService crawlDelegateService;

	/** Records that the crawl with the poll id started at the given time (ms) and is in progress. */
	public void saveCrawlStatus(int cloudId, String cloudName, String pollId, long crawlStatusTimestamp) {
		polls.values().removeIf(poll -> poll.startTime < crawlStatusTimestamp - KEEP_MILLIS);
		polls.put(key(cloudId, pollId), new DeltaPoll(crawlStatusTimestamp));
	}

	/**
	 * Finds the delta of each crawl element in the background and keeps the merged lists and
	 * search index entries as the poll's result. A failure of any element fails the poll.
	 */
	@Async
	public void findDeltaDifferenceAsync(int cloudId, String cloudName, Cloud cloud,
			List<CrawlDeviceElement> crawlDeviceElements, Device device, List<MiniCloudElement> allMiniClouds,
			boolean isMobile, String pollId) {
		DeltaPoll poll = polls.computeIfAbsent(key(cloudId, pollId), k -> new DeltaPoll(System.currentTimeMillis()));
		try {
			CrawlResponseElement merged = new CrawlResponseElement();
			List<SearchIndex> searchIndexs = new ArrayList<>();
			for (CrawlDeviceElement crawlDeviceElement : crawlDeviceElements) {
				CrawlResponseAndUpdatedSearchIndexTO delta = crawlDelegateService.findDeltaDifference(cloudId,
						cloudName, cloud, crawlDeviceElement, crawlDeviceElement.getMiniCloudName(),
						crawlDeviceElement.getMiniCloudId(), device, allMiniClouds, isMobile);
				CrawlResponseElement response = delta.getCrawlResponseElement();
				merged.getDeletedFileList().getFileElementList()
						.addAll(response.getDeletedFileList().getFileElementList());
				merged.getDownloadFileList().getFileElementList()
						.addAll(response.getDownloadFileList().getFileElementList());
				merged.getFilesNotToAddList().getFileElementList()
						.addAll(response.getFilesNotToAddList().getFileElementList());
				merged.getRenameList().getFileElementList().addAll(response.getRenameList().getFileElementList());
				if (delta.getSearchIndexs() != null) {
					searchIndexs.addAll(delta.getSearchIndexs());
				}
			}
			CrawlResponseAndUpdatedSearchIndexTO result = new CrawlResponseAndUpdatedSearchIndexTO();
			result.setCrawlResponseElement(merged);
			result.setSearchIndexs(searchIndexs);
			poll.result = result;
			poll.status = COMPLETED;
		} catch (RuntimeException e) {
			logger.error("Crawl delta of poll " + pollId + " failed: " + e.getMessage(), e);
			poll.status = FAILED;
		}
	}

	/** The status of the crawl with the poll id; "NotFound" when the id is unknown. */
	public String getDeltaStatus(int cloudId, String cloudName, String pollId) {
		DeltaPoll poll = pollId == null ? null : polls.get(key(cloudId, pollId));
		return poll == null ? NOT_FOUND : poll.status;
	}

	/** The result of the crawl with the poll id, or null until it has completed. */
	public CrawlResponseAndUpdatedSearchIndexTO getDeltaResult(int cloudId, String cloudName, String pollId) {
		DeltaPoll poll = pollId == null ? null : polls.get(key(cloudId, pollId));
		return poll == null || !COMPLETED.equals(poll.status) ? null : poll.result;
	}

	/**
	 * Polls are kept by cloud id and poll id: the cloud name the callers pass may be written
	 * differently from one request to the next.
	 */
	private static String key(int cloudId, String pollId) {
		return cloudId + ":" + pollId;
	}

	/** The state of one background crawl. */
	private static final class DeltaPoll {

		private final long startTime;
		private volatile String status = IN_PROGRESS;
		private volatile CrawlResponseAndUpdatedSearchIndexTO result;

		private DeltaPoll(long startTime) {
			this.startTime = startTime;
		}
	}
}
