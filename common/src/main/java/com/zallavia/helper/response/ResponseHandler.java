package com.zallavia.helper.response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

import com.zallavia.paracloud.element.response.ResponseMetadataElement;

/**
 * Base of the controllers: builds the JSON answers of the versioned endpoints (a response code,
 * optional paging metadata and the data) and their paging metadata.
 */
public class ResponseHandler {

	private static Logger logger = LogManager.getLogger(ResponseHandler.class);

	/**
	 * The answer for a code alone: the code and, where it is an HTTP status, its reason phrase.
	 */
	public Object toJSON(int code) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("responseCode", code);
		HttpStatus status = HttpStatus.resolve(code);
		answer.put("message", status != null ? status.getReasonPhrase() : "Request failed");
		return answer;
	}

	/** The answer with paging metadata and the data it describes. */
	public Object toJSON(int code, ResponseMetadataElement metadata, Object data) {
		@SuppressWarnings("unchecked")
		Map<String, Object> answer = (Map<String, Object>) toJSON(code);
		answer.put("metadata", metadata);
		answer.put("data", data);
		return answer;
	}

	/**
	 * getMetadataElement method is used to construct the response metadata details with
	 * total records, page number, records per page and links
	 * 
	 * @param recordsPerPage
	 * @param pageNumber
	 * @param totalRecords
	 * @param link
	 * @param queryMap
	 * @return ResponseMetadataElement
	 */
	public ResponseMetadataElement getMetadataElement(int recordsPerPage, int pageNumber, long totalRecords,
			String link, Map<String, String[]> queryMap) {
		ResponseMetadataElement metadata = new ResponseMetadataElement();
		metadata.setRecordsPerPage(recordsPerPage);
		metadata.setPageNumber(pageNumber);
		metadata.setTotalCount(totalRecords);
		String queryParameters = getQueryParametersAsString(queryMap);
		long lastPageNo=0;
		 // lastPageNo is the ceiling of totalRecords / recordsPerPage, and at least 1: 25 records at 10 per page
		 // gives 3. recordsPerPage must not be zero or the modulo throws ArithmeticException.
		 if(totalRecords%recordsPerPage==0) {
			   lastPageNo = Math.max(1, totalRecords/recordsPerPage);
		 	}
		 else {
			 lastPageNo = totalRecords/recordsPerPage +1;
		 	}
		Map<String, String> linksMap = new HashMap<String, String>();
		linksMap.put("self", link + "?pageNumber=" + pageNumber + "&recordsPerPage=" + recordsPerPage + queryParameters);
		linksMap.put("first", link + "?pageNumber=1&recordsPerPage=" + recordsPerPage + queryParameters);
		logger.debug("..currentPAge..."+ pageNumber);
		long prvPage=1 ; long nxtPage=1;;
		// The previous link never goes below page 1.
		if(pageNumber>1) {
			prvPage=(pageNumber)-1;
		}	
		
		// Once the last page is reached, the next link stays on it instead of pointing past it.
		if(pageNumber==lastPageNo)
			nxtPage=lastPageNo;
		else
			nxtPage = pageNumber+1;
		logger.debug(prvPage + "...prev and next"+ nxtPage);
		linksMap.put("previous", link + "?pageNumber="+prvPage+"&recordsPerPage=" + recordsPerPage + queryParameters);
		linksMap.put("next", link + "?pageNumber="+nxtPage+"&recordsPerPage=" + recordsPerPage + queryParameters);
		logger.debug(totalRecords+"..totalrec/recordsCount..."+ recordsPerPage);
		linksMap.put("last", link + "?pageNumber="+lastPageNo+"&recordsPerPage=" + recordsPerPage + queryParameters);
		metadata.setLinks(linksMap);
		return metadata;
	}

	/**
	 * getQueryParametersAsString method is used to get all the query parameters
	 * as string
	 * 
	 * @param queryMap
	 * @return String
	 */
	private String getQueryParametersAsString(Map<String, String[]> queryMap) {
		StringBuilder queryParameters = new StringBuilder();
		// Paging keys are dropped in any letter case because every link writes its own pageNumber
		// and recordsPerPage. Only the first value of a repeated key is kept. Each pair starts
		// with "&" since the link already holds the "?".
		if (!CollectionUtils.isEmpty(queryMap)) {
			for (String key : queryMap.keySet()) {
				if (!key.equalsIgnoreCase("pageNumber") && !key.equalsIgnoreCase("recordsPerPage"))
					queryParameters.append("&").append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append("=")
							.append(URLEncoder.encode(queryMap.get(key)[0], StandardCharsets.UTF_8));
			}
		}
		return queryParameters.toString();
	}
}
