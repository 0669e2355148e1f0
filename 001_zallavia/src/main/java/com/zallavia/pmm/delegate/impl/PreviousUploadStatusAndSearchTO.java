/*
 * Pairs an integer status with a SearchIndex in one mutable object, so both can travel as a single
 * value.
 */
package com.zallavia.pmm.delegate.impl;

import com.zallavia.pcbd.domain.SearchIndex;

/**
 * The class and its constructor are package-private, so only code in this package can create it.
 */
class PreviousUploadStatusAndSearchTO {
  
  private int status;
  private SearchIndex searchIndex;
  
  PreviousUploadStatusAndSearchTO (int status, SearchIndex searchIndex){
    this.status = status;
    this.searchIndex = searchIndex;
  }
  
  public int getStatus() {
    return status;
  }
  public void setStatus(int status) {
    this.status = status;
  }
  public SearchIndex getSearchIndex() {
    return searchIndex;
  }
  public void setSearchIndex(SearchIndex searchIndex) {
    this.searchIndex = searchIndex;
  }
}
