/*
 * Holds global HTTP settings in static fields and retry settings per instance. Request.getUrl
 * passes every URL through resolve, so all requests follow serverAddress.
 */
package com.talravio.school.core.http;

/**
 * Settings of the HTTP layer: cache folder, retry policy, and the server address that every
 * request goes to.
 */
public class HttpConfig {

	public static String cacheDir;

	/**
	 * scheme://host:port that replaces the one written in a request's URL; null sends each
	 * request to the address it names.
	 */
	public static String serverAddress;

	public int retryCount;
	public boolean retryOnFailure;

	/** The URL with its scheme://host:port replaced by serverAddress, when one is set. */
	public static String resolve(String url) {
		if (serverAddress == null || url == null) return url;
		return url.replaceFirst("^[a-zA-Z]+://[^/]+", serverAddress);
	}
}
