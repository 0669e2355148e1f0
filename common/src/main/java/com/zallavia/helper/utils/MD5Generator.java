package com.zallavia.helper.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 checksums as lower-case hex text.
 */
public final class MD5Generator {

	private MD5Generator() {
	}

	/** The MD5 of the text's UTF-8 bytes. */
	public static String generateMD5OfString(String text) {
		return DigestUtils.md5Hex(text);
	}

	/** The MD5 of the file's content. */
	public static String generateMD5OfFile(File file) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return DigestUtils.md5Hex(in);
		}
	}
}
