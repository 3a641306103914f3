/*
 * Keeps one shared, lazily opened ZipFile per path in a static map, so repeated lookups reuse the
 * same open archive until closeAll closes and forgets them all.
 */
package com.calbenix.nodecore.utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipDatabase { //caches zip files
	private static HashMap<String, ZipFile> db = new HashMap<>();

	public static ZipFile get(String filePath) throws ZipException, IOException {
		ZipFile out = db.get(filePath);
		if (out == null) {
			// A null or empty path yields null and is not cached. An exception from opening the
			// archive propagates and leaves nothing cached.
			if (filePath != null && filePath.length() > 0) {
				File f = new File(filePath);
				out = new ZipFile(f);
				db.put(filePath, out);
			} else {
				out = null;
			}
		}
		return out;
	}

	public static boolean contains(String filePath) {
		return db.containsKey(filePath);
	}

	public static void add(ZipFile zipFile) {
		if (zipFile == null) { return; }
		// The entry is keyed by the archive's own name, which get() only finds when that name
		// equals the path string passed later.
		db.put(zipFile.getName(), zipFile);
	}

	public static void put(String filePath, ZipFile zipFile) {
		if (zipFile == null || filePath == null) { return; }
		db.put(filePath, zipFile);
	}

	public static void closeAll() {
		for (ZipFile zf : db.values()) {
			try {
				zf.close();
			} catch (IOException e) {
			}
		}
		db.clear();
	}
}
