/*
 * Checks that RequestHelper passes replies to its ResultCallback and that HTTP failures are
 * recorded by EventTracker. The test uses an in-process HttpServer on a free loopback port. The
 * reply depends on how the path ends: "ok" gets code 0000 with data, any other path gets code
 * 3001, and "fail" also gets status 500. All callbacks go into one shared results list, so each
 * request waits for a running total and tests must request in order.
 */
package com.easemob.redpacketsdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.easemob.redpacketsdk.ResultCallback;
import com.easemob.redpacketsdk.bean.ErrorEvent;
import com.easemob.redpacketsdk.utils.EventTracker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {
  private HttpServer server;
  private String base;
  private final List<String> results = new ArrayList<>();

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port; base is built from the real port after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/rp/", ex -> {
      String path = ex.getRequestURI().getPath();
      byte[] body = (path.endsWith("ok") ? "{\"code\":\"0000\",\"data\":\"12.50\"}"
          : "{\"code\":\"3001\",\"message\":\"余额不足\"}").getBytes("UTF-8");
      ex.sendResponseHeaders(path.endsWith("fail") ? 500 : 200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/rp/";
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private void request(String url, int count) throws InterruptedException {
    // The anonymous helper turns the reply's data field into the success value.
    RequestHelper<String> helper = new RequestHelper<String>() {
      @Override
      protected void onJsonSuccess(JSONObject response) {
        notifySuccess(response.optString("data"));
      }
    };
    helper.setCallback(new ResultCallback<String>() {
      @Override
      public void onSuccess(String s) {
        results.add("ok " + s);
      }

      @Override
      public void onError(String code, String message) {
        results.add(code + " " + message);
      }
    });
    helper.get(url);
    // Idling the main looper lets callbacks posted to it run. The loop polls up to 500 × 10 ms,
    // about 5 s, and then returns quietly, leaving the assertions to report a missing result.
    for (int i = 0; i < 500 && results.size() < count; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void repliesReachTheCallbackAndFailuresAreTracked() throws Exception {
    request(base + "ok", 1);
    // A 200 reply whose code is not 0000 reaches onError with the body's code and message.
    request(base + "balance", 2);
    // The event count is read before the failing request, so the event that request adds is found
    // at this index.
    int tracked = EventTracker.getInstance().events.size();
    request(base + "fail", 3);
    assertEquals("ok 12.50", results.get(0));
    assertEquals("3001 余额不足", results.get(1));
    // An HTTP error reports its status, with the body as the message.
    assertTrue(results.get(2), results.get(2).startsWith("500 {\"code\":\"3001\""));
    ErrorEvent event = EventTracker.getInstance().events.get(tracked);
    // The HTTP error's event carries this name and the requested URL.
    assertEquals("rp.error.be", event.name);
    assertEquals(base + "fail", event.url);
  }

  @Test
  public void noConnectionIsReportedAsNetworkError() throws Exception {
    // With the server stopped the connection is refused, which the helper reports as code -101.
    server.stop(0);
    request(base + "ok", 1);
    assertEquals("-101 未连接到网络，请稍后重试", results.get(0));
  }
}
