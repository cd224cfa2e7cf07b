package com.talravio.school.core.http;

import java.util.Map;

/**
 * 包装网络请求的结果的值.
 *
 * @param <T> 数据值的类型
 */
public class Result<T> {

	/** Returns whether this request was a success or not. */
	public boolean isSuccess() {
		// Success depends only on a null error, so a successful result may still hold null data.
		return error == null;
	}

	/** Parsed data from the request; or null if the request failed. */
	public final T data;

	/**
	 * Cache entry given to success; always null on failure.
	 */
	public final Cache.Entry cacheEntry;

	/** Response headers of the request; or null if the request failed. */
	public final Map<String, String> headers;

	/** Details of the error if the request failed; otherwise null. */
	public final HttpException error;

	private Result(T data, Map<String, String> headers, Cache.Entry cacheEntry) {
		this.data = data;
		this.cacheEntry = cacheEntry;
		error = null;
		this.headers = headers;
	}

	/**
	 * A failed result leaves data, headers and cacheEntry all null.
	 */
	private Result(HttpException error) {
		data = null;
		cacheEntry = null;
		headers = null;
		this.error = error;
	}

	/** Returns a successful response containing the parsed result. */
	public static <T> Result<T> success(T data, Map<String, String> headers, Cache.Entry cacheEntry) {
		return new Result<T>(data, headers, cacheEntry);
	}

	/** Returns a failed response containing the given error. */
	public static <T> Result<T> failure(HttpException error) {
		return new Result<T>(error);
	}
}
