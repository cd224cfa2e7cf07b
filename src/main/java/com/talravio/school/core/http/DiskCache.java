/*
 * Keeps cache entries as files named by the hex hash of their key. Each file holds the key, the
 * header count and header pairs, then the body length and bytes; they are written with
 * DataOutputStream and read back in the same order. get checks the stored key, so two keys with
 * one hash never return each other's data. After each successful put, prune totals the folder and
 * deletes files, oldest-modified first, until the size fits in maxBytes. Both public methods are
 * synchronized, so one instance never reads a file while writing it.
 */
package com.talravio.school.core.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件缓存: one file per key in the root folder. When the files pass maxBytes, the oldest are
 * deleted.
 */
public class DiskCache implements Cache {

	private final File root;
	private final int maxBytes;

	public DiskCache(File root, int maxBytes) {
		this.root = root;
		this.maxBytes = maxBytes;
	}

	/**
	 * Example: a key whose hashCode is -1 maps to the file "ffffffff". Keys with the same hash
	 * share one file, and the later put overwrites the earlier.
	 */
	private File fileFor(String key) {
		return new File(root, Integer.toHexString(key.hashCode()));
	}

	@Override
	public synchronized Entry get(String key) {
		File file = fileFor(key);
		// Unreadable or truncated files reach the catch below, which deletes them so the next get
		// is a plain miss.
		if (!file.exists()) return null;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			// Another key with the same hash reads as a miss.
			if (!key.equals(in.readUTF())) return null;
			Map<String, String> headers = new HashMap<String, String>();
			// The read order must match put exactly: count, key/value pairs, then length and body.
			for (int n = in.readInt(); n > 0; n--)
				headers.put(in.readUTF(), in.readUTF());
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			return new Entry(data, headers);
		} catch (IOException e) {
			file.delete();
			return null;
		}
	}

	@Override
	public synchronized void put(String key, Entry entry) {
		// Created on the first write, so the folder need not exist beforehand.
		root.mkdirs();
		File file = fileFor(key);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeUTF(key);
			// A null header map is written as zero headers; get then returns an empty map, never
			// null.
			Map<String, String> headers = entry.headers == null ? new HashMap<String, String>() : entry.headers;
			out.writeInt(headers.size());
			for (Map.Entry<String, String> h : headers.entrySet()) {
				out.writeUTF(h.getKey());
				out.writeUTF(h.getValue());
			}
			out.writeInt(entry.data.length);
			out.write(entry.data);
		} catch (IOException e) {
			// A half-written file is removed so get never reads half an entry; no prune follows a
			// failed write.
			file.delete();
			return;
		}
		prune();
	}

	private void prune() {
		File[] files = root.listFiles();
		long total = 0;
		// Sizes are summed in a long, so a total past the int range doesn't overflow.
		for (File f : files) total += f.length();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Oldest modified first, so the least recently written entries go first; reading
				// an entry doesn't change its time.
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Example: maxBytes 100 and files of 60, 50 and 30 bytes from oldest to newest (total
		// 140). Deleting the 60-byte file leaves 80, and the loop stops.
		for (int i = 0; total > maxBytes && i < files.length; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
