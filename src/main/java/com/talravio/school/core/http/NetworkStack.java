package com.talravio.school.core.http;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * An HTTP stack abstraction.
 */
public interface NetworkStack {
	/**
	 * Performs an HTTP request with the given parameters.
	 * 
	 * @param request
	 *            the request to perform
	 * @param additionalHeaders
	 *            additional headers to be sent together with
	 *            {@link Request#getHeaders()}
	 * @return the HTTP response
	 */
	HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException;
}
