package com.zallavia.paracloud.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * File helpers for chunked uploads: listing the chunks present in a folder and joining them into
 * one file.
 */
public final class FileUtils {

	/** Shorter names first, then alphabetical: "part2" comes before "part10". */
	private static final Comparator<String> CHUNK_ORDER = Comparator.comparingInt(String::length)
			.thenComparing(Comparator.naturalOrder());

	private FileUtils() {
	}

	/**
	 * The names of the files (not folders) in the folder, in chunk order (see CHUNK_ORDER). Empty
	 * when the folder does not exist. The list may be changed by the caller.
	 */
	public static List<String> getExistingFileNamesForGivenPath(String folderPath) {
		List<String> names = new ArrayList<>();
		File[] files = new File(folderPath).listFiles(File::isFile);
		if (files != null) {
			for (File file : files) {
				names.add(file.getName());
			}
		}
		names.sort(CHUNK_ORDER);
		return names;
	}

	/**
	 * Writes the named files of the chunk folder, in the given order, one after the other into the
	 * target file, replacing it if it exists.
	 */
	public static void merge(List<String> chunkNames, String chunkFolderPath, String targetPath) {
		try (OutputStream out = new FileOutputStream(targetPath)) {
			for (String chunkName : chunkNames) {
				try (InputStream in = new FileInputStream(new File(chunkFolderPath, chunkName))) {
					in.transferTo(out);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Merging chunks into " + targetPath + " failed", e);
		}
	}
}
