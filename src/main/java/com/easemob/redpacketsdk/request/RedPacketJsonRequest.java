/*
 * Volley request that supplies form parameters and headers from ConfigManager, and parses each
 * successful body as a JSON object. Every instance records its creation time with EventTracker.
 * Unless a policy is given, it uses a 30-second timeout with no retries. HTTP error responses are
 * rewritten so that their body text becomes the error message. Results and errors go straight to
 * the listeners passed to the constructor.
 */
package com.easemob.redpacketsdk.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.VolleyError;
import com.easemob.redpacketsdk.utils.ConfigManager;
import com.easemob.redpacketsdk.utils.EventTracker;

import java.util.Map;

import org.json.JSONObject;

public class RedPacketJsonRequest extends Request {
  private Map<String, String> params;
  private Response.Listener<JSONObject> listener;
  private Response.ErrorListener errorListener;

  public RedPacketJsonRequest(int method, String url,
                              RetryPolicy retryPolicy,
                              Map<String, String> params,
                              Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    // A supplied policy replaces the default. Null means a 30000 ms timeout, 0 retries and a
    // backoff multiplier of 1, so a slow request fails once after 30 s.
    if (retryPolicy != null) {
      setRetryPolicy(retryPolicy);
    } else {
      setRetryPolicy(new DefaultRetryPolicy(
          30 * 1000,
          0, 1f));
    }

    this.params = params;
    this.listener = listener;
    this.errorListener = errorListener;

    // The timestamp is taken when the request object is built, not when it is queued or sent.
    EventTracker.getInstance().recordRequestTime(System.currentTimeMillis());
  }

  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    Response<JSONObject> parsed;
    try {
      // Bytes are always decoded as UTF-8 whatever charset the headers name. Any decoding or JSON
      // failure, such as a non-JSON body, becomes a ParseError that reaches deliverError.
      String jsonString =
          new String(response.data, "UTF-8");
      parsed = Response.success(new JSONObject(jsonString),
          HttpHeaderParser.parseCacheHeaders(response));
    } catch (Exception e) {
      parsed = Response.error(
          new ParseError(e));
    }
    return parsed;
  }

  @Override
  protected VolleyError parseNetworkError(VolleyError volleyError) {
    // The replacement is a ServerError with the same networkResponse, so ErrorConverter reports
    // its HTTP status; its message is the body text, decoded with the platform default charset.
    if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
      final String body = new String(volleyError.networkResponse.data);
      return new ServerError(volleyError.networkResponse) {
        @Override
        public String getMessage() {
          return body;
        }
      };
    }
    return volleyError;
  }

  protected void deliverJsonResponse(JSONObject response) {
    listener.onResponse(response);
  }

  @Override
  public void deliverError(VolleyError error) {
    errorListener.onErrorResponse(error);
  }

  @Override
  protected void deliverResponse(Object response) {
    // The cast holds because the only success result built in parseNetworkResponse is a
    // JSONObject.
    deliverJsonResponse((JSONObject) response);
  }

  @Override
  public Map<String, String> getHeaders() {
    // Headers are read from ConfigManager each time Volley asks, so later header changes apply to
    // requests not yet sent.
    return ConfigManager.getInstance().getHeaders();
  }

  @Override
  public Map<String, String> getParams() {
    // When params is null, as for the GET and DELETE builders, Volley sends no form body.
    return params;
  }
}
