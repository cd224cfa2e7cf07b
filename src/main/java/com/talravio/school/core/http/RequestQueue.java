/*
 * add hands perform to manager.network and posts its Result to manager.delivery from that thread.
 * perform turns each reply into a Response through toResponse and readBody. It rejects a status
 * outside 2xx, and caches and parses the rest. Only an IOException, including a null reply, loops
 * for another attempt. Every body read shares the one ByteArrayPool.
 */
package com.talravio.school.core.http;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * 请求队列: runs each request through the network stack on the manager's dispatcher pool, keeps
 * cacheable replies in the manager's cache and hands the result to its delivery. A failed
 * connection is tried again while the manager's retry policy allows.
 */
public class RequestQueue {

	private final NetworkStack stack;
	private final RequestManager manager;
	private final ByteArrayPool pool = new ByteArrayPool(4096);

	public RequestQueue(NetworkStack stack, RequestManager manager) {
		this.stack = stack;
		this.manager = manager;
	}

	public <T> void add(final Request<T> request) {
		manager.network.execute(new Runnable() {
			@Override
			public void run() {
				manager.delivery.post(request, perform(request));
			}
		});
	}

	private <T> Result<T> perform(Request<T> request) {
		// attempt starts at 0, so a retryCount of 2 allows three calls: attempts 0 and 1 sleep and
		// loop, and attempt 2 returns the failure.
		for (int attempt = 0;; attempt++) {
			try {
				HttpResponse http = stack.performRequest(request, Collections.<String, String>emptyMap());
				// Turning a null reply into an IOException sends it down the same retry path as a
				// broken connection.
				if (http == null) throw new IOException("No response");
				Response response = toResponse(http);
				// A status such as 404 fails at once, with no retry and no cache write.
				if (response.statusCode < 200 || response.statusCode > 299)
					return Result.failure(new HttpException(response));
				Cache.Entry entry = new Cache.Entry(response.data, response.headers);
				if (RequestManager.cacheEnabled && response.cacheable)
					manager.cache.put(request.getUrl(), entry);
				// parse runs after the cache write, so a body that parse rejects is still cached.
				return Result.success(request.parse(response), response.headers, entry);
			} catch (HttpException e) {
				return Result.failure(e);
			} catch (IOException e) {
				if (!manager.retryOnFailure || attempt >= manager.retryCount)
					return Result.failure(new HttpException(e));
				try {
					Thread.sleep(manager.retryDelayMs);
				} catch (InterruptedException ie) {
					// Interruption ends retrying and reports the last IOException; sleep has
					// already cleared the thread's interrupt flag.
					return Result.failure(new HttpException(e));
				}
			}
		}
	}

	/** A reply is cacheable when it carries a Cache-Control header without no-cache or no-store. */
	private Response toResponse(HttpResponse http) throws IOException {
		// Case-insensitive keys make "content-type" and "Content-Type" one entry; a repeated
		// header keeps its last value.
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (Header h : http.getAllHeaders())
			headers.put(h.getName(), h.getValue());
		String cacheControl = HeaderUtils.getHeader(http, "Cache-Control");
		// These are plain substring tests: "max-age=60" is cacheable, "private, no-store" is not,
		// and a reply without the header never is.
		boolean cacheable = cacheControl != null && !cacheControl.contains("no-cache")
				&& !cacheControl.contains("no-store");
		return new Response(http.getStatusLine().getStatusCode(), readBody(http.getEntity()), headers, cacheable);
	}

	private byte[] readBody(HttpEntity entity) throws IOException {
		InputStream in = entity == null ? null : entity.getContent();
		// No entity or no stream yields an empty body, never null.
		if (in == null) return new byte[0];
		BufferPoolOutputStream out = new BufferPoolOutputStream(pool, (int) entity.getContentLength());
		try {
			byte[] buffer = pool.getBuf(1024);
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			pool.returnBuf(buffer);
			return out.toByteArray();
		} finally {
			in.close();
			out.close();
		}
	}
}
