package com.zallavia.rf.to;

import com.zallavia.pcbd.domain.SearchIndex;

/** The outcome of an upload: the search index entry it made, and the name the file was renamed to on a conflict. */
public class UploadStatusAndIndexTO {

	private SearchIndex searchIndex;
	private String conflictFileName;

	public SearchIndex getSearchIndex() {
		return searchIndex;
	}

	public void setSearchIndex(SearchIndex searchIndex) {
		this.searchIndex = searchIndex;
	}

	public String getConflictFileName() {
		return conflictFileName;
	}

	public void setConflictFileName(String conflictFileName) {
		this.conflictFileName = conflictFileName;
	}
}
