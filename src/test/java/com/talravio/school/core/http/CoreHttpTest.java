/*
 * Tests the core HTTP stack directly. A Request put on a RequestManager's queue parses the body as
 * a UTF-8 string, and its deliver appends to results. send then pumps the main looper until a
 * result arrives. An HttpServer on a free loopback port serves /notice as a cacheable JSON body
 * and /soap as a SOAP envelope. The /soap handler records the SOAPAction header and the request
 * body in received.
 */
package com.talravio.school.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talravio.school.core.util.StorageUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreHttpTest {
	private HttpServer server;
	private String base;
	private final List<Result<String>> results = new ArrayList<>();
	private final List<String> received = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/notice", ex -> {
			byte[] body = "{\"title\":\"开学\"}".getBytes("UTF-8");
			// The max-age header makes the reply cacheable, which the disk-cache test relies on.
			ex.getResponseHeaders().add("Cache-Control", "max-age=60");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.createContext("/soap", ex -> {
			received.add(ex.getRequestHeaders().getFirst("SOAPAction"));
			// With the \A delimiter, next() returns the whole request body at once.
			received.add(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ "<doActResponse><doActResult>welcome</doActResult></doActResponse></s:Body></s:Envelope>").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void send(RequestManager manager, int method, String url, final Map<String, String> params)
			throws InterruptedException {
		manager.requestQueue.add(new Request<String>(method, url) {
			@Override
			public Map<String, String> getParams() {
				return params;
			}

			@Override
			protected String parse(Response response) {
				return new String(response.data, java.nio.charset.StandardCharsets.UTF_8);
			}

			@Override
			protected void deliver(Result<String> result) {
				results.add(result);
			}
		});
		// Polls up to 500 × 10 ms and stops at the first result, so each test sends only one
		// request.
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void replyIsDeliveredAndKeptInTheDiskCache() throws Exception {
		// The static cache folder is set before the manager is built, so its DiskCache uses it.
		HttpConfig.cacheDir = "school-test/HttpCache";
		send(new RequestManager(new HttpConfig()), 0, base + "/notice", null);
		assertEquals("{\"title\":\"开学\"}", results.get(0).data);
		// The entry is read back from the folder set in HttpConfig.
		Cache.Entry entry = new DiskCache(StorageUtil.getDirectory("school-test/HttpCache"), 1 << 20).get(base + "/notice");
		assertEquals("{\"title\":\"开学\"}", new String(entry.data, "UTF-8"));
	}

	@Test
	public void soapStackPostsAnEnvelopeAndReadsTheReply() throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("operate", "login");
		params.put("phone", "13800000000");
		// A RequestManager built without a config uses the SOAP stack checked here.
		send(new RequestManager(), 1, base + "/soap", params);
		assertEquals("welcome", results.get(0).data);
		// The SOAPAction header is RequestManager.baseUrl followed by the "operate" value, in
		// quotes.
		assertEquals("\"" + RequestManager.baseUrl + "login\"", received.get(0));
		assertTrue(received.get(1).contains("http://schemas.xmlsoap.org/soap/envelope/"));
		// Each parameter is sent as an element named after its key inside the envelope.
		assertTrue(received.get(1).contains("<phone>13800000000</phone>"));
	}
}
