package com.zallavia.paracloud.element;

/**
 * One chunk of a stored file: the chunk's name and checksum.
 */
public class ChunkFileInfoElement {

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
