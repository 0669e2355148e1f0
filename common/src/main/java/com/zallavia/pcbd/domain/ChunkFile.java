package com.zallavia.pcbd.domain;

/**
 * One chunk of a stored file: the chunk's file name and md5.
 */
public class ChunkFile {

	private String fileName;
	private String md5;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
