package com.talravio.school.core.http;

import java.util.Map;

/**
 * HTTP响应.
 */
public class Response {

	/**
	 * HTTP响应码.
	 */
	public final int statusCode;

	/**
	 * 响应数据.
	 */
	public final byte[] data;

	/**
	 * 响应响应头.
	 */
	public final Map<String, String> headers;

	/**
	 * 指示服务器响应是否是明确可缓存的.
	 */
	public final boolean cacheable;

	/**
	 *
	 * @param statusCode HTTP响应码.
	 * @param data 响应数据.
	 * @param headers 响应响应头.
	 * @param cacheable 指示服务器响应是否是明确可缓存的.
	 */
	public Response(int statusCode, byte[] data, Map<String, String> headers, boolean cacheable) {
		this.statusCode = statusCode;
		this.data = data;
		// The map is stored as given, not copied.
		this.headers = headers;
		this.cacheable = cacheable;
	}

	/**
	 *
	 * @param data 响应数据.
	 * @param headers 响应响应头.
	 */
	public Response(byte [] data, Map<String, String> headers) {
		// Shortcut for a plain success: status 200 and never marked cacheable.
		this(200, data, headers, false);
	}
}
