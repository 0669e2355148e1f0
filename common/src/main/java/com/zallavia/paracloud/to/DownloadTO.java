package com.zallavia.paracloud.to;

import java.io.InputStream;

/** What a file download needs: the content stream, its MIME type, its size in bytes and its MD5 checksum. */
public class DownloadTO {

	private String mimeType;
	private InputStream inputStream;
	private long size;
	private String md5;

	public DownloadTO(String mimeType, InputStream inputStream, long size, String md5) {
		this.mimeType = mimeType;
		this.inputStream = inputStream;
		this.size = size;
		this.md5 = md5;
	}

	public String getMimeType() {
		return mimeType;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public long getSize() {
		return size;
	}

	public String getMd5() {
		return md5;
	}
}
