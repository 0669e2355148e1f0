package com.zallavia.bluvault.udc.dto;

import com.zallavia.pcbd.domain.SearchIndex;
import java.util.List;

/**
 * What a delete, rename or move leaves to do: the search index entries to write, and the names and device
 * paths of the files whose shares must be removed.
 */
public class ShareAndSearchDLTO {

	private List<SearchIndex> searchIndexs;
	private List<String> sharedFileNames;
	private List<String> sharedDevicePaths;

	public ShareAndSearchDLTO(List<SearchIndex> searchIndexs, List<String> sharedFileNames, List<String> sharedDevicePaths) {
		this.searchIndexs = searchIndexs;
		this.sharedFileNames = sharedFileNames;
		this.sharedDevicePaths = sharedDevicePaths;
	}

	public List<SearchIndex> getSearchIndexs() {
		return searchIndexs;
	}

	public List<String> getSharedFileNames() {
		return sharedFileNames;
	}

	public List<String> getSharedDevicePaths() {
		return sharedDevicePaths;
	}
}
