/*
 * Sends a Request through an Apache HttpClient and returns the raw response. performRequest maps
 * the request's numeric method code to an Apache request object, adding a Content-Type header and
 * byte body only for POST, PUT and PATCH. It then layers the two header maps over it and lets
 * subclasses adjust it in prepareRequest. Next it sets both timeouts on the request's parameters
 * and executes it. HttpPatch supplies the PATCH verb as a request that can carry a body.
 */
package com.talravio.school.core.http;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * {@link NetworkStack} implementation using the given {@link HttpClient}.
 */
public class HttpClientStack implements NetworkStack {

	protected final HttpClient client;

	public HttpClientStack(HttpClient client) {
		this.client = client;
	}

	private static void setHeaders(HttpUriRequest request, Map<String, String> headers) {
		for (String key : headers.keySet())
			request.setHeader(key, headers.get(key));
	}

	@Override
	public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException {

		HttpUriRequest httpRequest = createRequest(request, additionalHeaders);

		// Order matters: setHeader replaces any header of the same name, so the request's own
		// headers win over additionalHeaders, and either map can replace the Content-Type that
		// createRequest added.
		setHeaders(httpRequest, additionalHeaders);
		setHeaders(httpRequest, request.getHeaders());

		// Runs after all headers are set, so a subclass sees the final header set and can still
		// change it before the timeouts are applied.
		prepareRequest(httpRequest);

		final HttpParams httpParams = httpRequest.getParams();
		// The socket timeout comes from the request, the connect timeout from RequestManager.
		int timeoutMs = request.getTimeoutMs();

		// Set the connection timeout.
		HttpConnectionParams.setConnectionTimeout(httpParams, RequestManager.connectTimeoutMs);

		// Set the socket timeout.
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);

		return client.execute(httpRequest);
	}

	/**
	 * Only codes 0 to 7 are mapped; any other value throws IllegalStateException before anything
	 * is sent, so a new method code needs its own case here.
	 */
	static HttpUriRequest createRequest(Request<?> req, Map<String, String> additionalHeaders) {
		HttpRequestBase httpRequest;
		switch (req.getMethod()) {
		case 0: // GET
			httpRequest = new HttpGet(req.getUrl());
			break;
		case 1: // POST
			HttpPost post = new HttpPost(req.getUrl());
			httpRequest = post;

			// Add the content type header.
			post.addHeader("Content-Type", req.getBodyContentType());

			setBody(post, req);
			break;
		case 2: // PUT
			HttpPut put = new HttpPut(req.getUrl());
			httpRequest = put;
			put.addHeader("Content-Type", req.getBodyContentType());
			setBody(put, req);
			break;
		case 3: // DELETE
			httpRequest = new HttpDelete(req.getUrl());
			break;
		case 4: // HEAD
			httpRequest = new HttpHead(req.getUrl());
			break;
		case 5: // OPTIONS
			httpRequest = new HttpOptions(req.getUrl());
			break;
		case 6: // TRACE
			httpRequest = new HttpTrace(req.getUrl());
			break;
		case 7: // PATCH
			HttpPatch patch = new HttpPatch(req.getUrl());
			httpRequest = patch;
			patch.addHeader("Content-Type", req.getBodyContentType());
			setBody(patch, req);
			break;
		default:
			throw new IllegalStateException("Unknown request method.");
		}
		return httpRequest;
	}

	/**
	 * A null body leaves the request without an entity, although the caller has already added the
	 * Content-Type header.
	 */
	private static void setBody(HttpEntityEnclosingRequestBase httpRequest, Request<?> request) {
		byte[] body = request.getBody();
		if (body != null) {
			HttpEntity entity = new ByteArrayEntity(body);
			httpRequest.setEntity(entity);
		}
	}

	/**
	 * Called before the request is executed using the underlying HttpClient.
	 * 
	 * <p>
	 * Overwrite in subclasses to augment the request.
	 * </p>
	 */
	protected void prepareRequest(HttpUriRequest request) {}

	/**
	 * A PATCH request method that can carry an entity body.
	 */
	public static final class HttpPatch extends HttpEntityEnclosingRequestBase {

		public HttpPatch() {
			super();
		}

		/**
		 * URI.create throws IllegalArgumentException for a malformed URL string, so a bad URL
		 * fails while the request is being built.
		 */
		public HttpPatch(String url) {
			super();
			setURI(URI.create(url));
		}

		@Override
		public String getMethod() {
			return "PATCH";
		}
	}
}
