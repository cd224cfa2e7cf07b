/*
 * Maps a string key to a response's bytes and headers; get returns null on a miss.
 */
package com.talravio.school.core.http;

import java.util.Map;

/**
 * 响应缓存.
 */
public interface Cache {

	/** The entry stored under key, or null. */
	Entry get(String key);

	void put(String key, Entry entry);

	/** 一条缓存: 响应数据和响应头. */
	class Entry {
		/**
		 * The fields are final, but the array and map are the caller's own objects, stored without
		 * copying.
		 */
		public final byte[] data;
		public final Map<String, String> headers;

		public Entry(byte[] data, Map<String, String> headers) {
			this.data = data;
			this.headers = headers;
		}
	}
}
