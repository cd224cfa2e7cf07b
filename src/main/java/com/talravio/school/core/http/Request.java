/*
 * Base of every request. A subclass supplies parse, which runs on a dispatcher thread, and
 * deliver, which runs on the main thread, and may override headers, params, timeout and content
 * type. getBody turns getParams into a UTF-8 form body. getUrl passes the stored URL through
 * HttpConfig.resolve on each call, so the field keeps its written form.
 */
package com.talravio.school.core.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * 一个网络请求. 子类解析响应数据并接收结果.
 *
 * @param <T> 解析后的数据类型
 */
public abstract class Request<T> {

	/** Method codes 0-7: GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, PATCH. */
	private final int method;
	/**
	 * Stored as given; because getUrl resolves on every call, a later change of serverAddress
	 * applies to this request too.
	 */
	private final String url;

	public Request(int method, String url) {
		this.method = method;
		this.url = url;
	}

	public int getMethod() {
		return method;
	}

	/** The URL as sent, pointed at HttpConfig.serverAddress when one is set. */
	public String getUrl() {
		return HttpConfig.resolve(url);
	}

	public Map<String, String> getHeaders() {
		return Collections.emptyMap();
	}

	/** Form parameters; null sends no body. */
	public Map<String, String> getParams() {
		return null;
	}

	public int getTimeoutMs() {
		// Read from RequestManager on every call, so a changed value also affects requests already
		// built.
		return RequestManager.readTimeoutSec * 1000;
	}

	public String getBodyContentType() {
		return "application/x-www-form-urlencoded; charset=UTF-8";
	}

	/** The parameters form-encoded in UTF-8, or null when there are none. */
	public byte[] getBody() {
		Map<String, String> params = getParams();
		// An empty map counts as no body.
		if (params == null || params.isEmpty()) return null;
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Example: a="1 2" and b="x&y" give a=1+2&b=x%26y; pairs follow the map's own
				// iteration order.
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			return sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this only wraps a checked exception that
			// doesn't occur.
			throw new RuntimeException(e);
		}
	}

	/** Turns a 2xx response into the data value; runs on a dispatcher thread. */
	protected abstract T parse(Response response) throws HttpException;

	/** Receives the outcome on the main thread. */
	protected abstract void deliver(Result<T> result);
}
