/*
 * Runs one request over HttpURLConnection and wraps the reply as an Apache HttpResponse. It sets
 * timeouts from RequestManager and the request, copies the headers, picks the method name by the
 * request's method code and writes the form body only for POST, PUT and PATCH. The response
 * carries the status line, an entity streaming the body (the error stream for codes 400 and up)
 * and the first value of each header. The stream is left open for the caller to read, and nothing
 * here disconnects.
 */
package com.talravio.school.core.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * {@link NetworkStack} based on {@link HttpURLConnection}.
 */
public class HurlStack implements NetworkStack {

	/**
	 * Indexed by Request's method code, so this order must match codes 0-7.
	 */
	private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH" };

	@Override
	public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		connection.setConnectTimeout(RequestManager.connectTimeoutMs);
		connection.setReadTimeout(request.getTimeoutMs());
		// The connection keeps no HTTP cache of its own.
		connection.setUseCaches(false);
		connection.setDoInput(true);
		// As in HttpClientStack, the request's own headers win over the additional ones.
		for (Map.Entry<String, String> h : additionalHeaders.entrySet())
			connection.setRequestProperty(h.getKey(), h.getValue());
		// Set second, so a request header replaces an additional header of the same name.
		for (Map.Entry<String, String> h : request.getHeaders().entrySet())
			connection.setRequestProperty(h.getKey(), h.getValue());
		// A method code outside 0-7 throws ArrayIndexOutOfBoundsException here, before anything is
		// sent.
		connection.setRequestMethod(METHODS[request.getMethod()]);
		byte[] body = request.getBody();
		int method = request.getMethod();
		// Codes 1, 2 and 7 are POST, PUT and PATCH; a GET or DELETE with parameters sends no body.
		if (body != null && (method == 1 || method == 2 || method == 7)) {
			connection.setDoOutput(true);
			// Set after the header loops, so it overrides any Content-Type given there.
			connection.setRequestProperty("Content-Type", request.getBodyContentType());
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}

		int code = connection.getResponseCode();
		// HttpURLConnection gives -1 when the reply isn't valid HTTP.
		if (code == -1) throw new IOException("Could not retrieve response code from HttpUrlConnection.");
		BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
				new ProtocolVersion("HTTP", 1, 1), code, connection.getResponseMessage()));
		BasicHttpEntity entity = new BasicHttpEntity();
		// For codes 400 and up getInputStream throws, so the error stream is read instead.
		InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
		entity.setContent(in);
		// -1 when the server sent no length.
		entity.setContentLength(connection.getContentLength());
		entity.setContentEncoding(connection.getContentEncoding());
		entity.setContentType(connection.getContentType());
		response.setEntity(entity);
		for (Map.Entry<String, List<String>> h : connection.getHeaderFields().entrySet()) {
			// The status line comes with a null key and is skipped; only the first value of a
			// repeated header is kept.
			if (h.getKey() != null) response.addHeader(h.getKey(), h.getValue().get(0));
		}
		return response;
	}
}
