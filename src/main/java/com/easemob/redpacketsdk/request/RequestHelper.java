/*
 * Base for API calls built on Volley. A subclass picks a builder, the request is queued through
 * RequestManager, and this object itself listens for both outcomes. A reply whose code field is
 * "0000" goes to the subclass's onJsonSuccess. Any other code, a null reply or a transport error
 * reaches the ResultCallback's onError. setCallback must be called before a result arrives, or
 * notifyError and notifySuccess silently drop it.
 */
package com.easemob.redpacketsdk.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.VolleyError;
import com.easemob.redpacketsdk.RequestManager;
import com.easemob.redpacketsdk.ResultCallback;
import com.easemob.redpacketsdk.bean.ErrorEvent;
import com.easemob.redpacketsdk.utils.AppLogger;
import com.easemob.redpacketsdk.utils.ConfigManager;
import com.easemob.redpacketsdk.utils.EventTracker;
import com.easemob.redpacketsdk.utils.TokenManager;

import java.util.Map;

import org.json.JSONObject;

public abstract class RequestHelper<T> implements Response.ErrorListener, Response.Listener {
  /**
   * Holds the address of the most recently built request, which is used only when tagging tracked
   * error events.
   */
  private String url;
  private ResultCallback<T> callback;

  protected abstract void onJsonSuccess(JSONObject response);

  /**
   * JsonObjectRequest keeps Volley's own default retry policy rather than the 30-second, no-retry
   * default of RedPacketJsonRequest, but takes its headers from the same ConfigManager source.
   */
  protected JsonObjectRequest createStringPost(String url, String jsonString) {
    this.url = url;

    return new JsonObjectRequest(Request.Method.POST, url, jsonString,
        this, this) {
      @Override
      public Map<String, String> getHeaders() {
        return ConfigManager.getInstance().getHeaders();
      }
    };
  }

  protected JsonObjectRequest createJsonPost(String url, JSONObject json) {
    this.url = url;

    return new JsonObjectRequest(Request.Method.POST, url, json,
        this, this) {
      @Override
      public Map<String, String> getHeaders() {
        return ConfigManager.getInstance().getHeaders();
      }
    };
  }


  protected RedPacketJsonRequest createGetRequest(String url) {
    this.url = url;
    // With no policy and no params, this gets the 30-second, no-retry default and sends no form
    // body.
    return new RedPacketJsonRequest(Request.Method.GET, url, null, null, this, this);
  }

  protected RedPacketJsonRequest createPostWithPolicy(String url, RetryPolicy retryPolicy, Map<String, String> params) {
    this.url = url;
    return new RedPacketJsonRequest(Request.Method.POST, url, retryPolicy, params, this, this);
  }

  protected RedPacketJsonRequest createPostWithParams(String url, Map<String, String> params) {
    this.url = url;
    return new RedPacketJsonRequest(Request.Method.POST, url, null, params, this, this);
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    if (error != null) {
      AppLogger.log("RPOriginalHelper", error.toString());
    }
    // Every transport error goes through ErrorConverter, is reported to the callback, and is then
    // recorded as an rp.error.be event with the last built URL and the current time.
    JSONObject jsonError =
        ErrorConverter.toJson(error);

    AppLogger.log("RPRequestHelper", jsonError.toString());

    // These fallbacks apply only when the converted object lacks a field, for example after
    // ErrorConverter swallowed a JSONException.
    String code = jsonError.optString("code", "-103");
    String message = jsonError.optString("message", "好像哪里出了点问题，请稍后再试。");

    // Codes -1 and -2 clear the stored token and suppress the message
    if (code.equals("-1") || code.equals("-2")) {
      TokenManager.getInstance().setToken("");
      message = "";
    }

    // notifyError does nothing without a callback, but the tracking event below is still recorded.
    notifyError(code, message);

    // The event uses the message after the clearing step above, so for codes -1 and -2 it carries
    // an empty message.
    ErrorEvent event =
        EventTracker.getInstance().createEvent("rp.error.be",
            url,
            String.valueOf(
                System.currentTimeMillis()),
            message,
            ConfigManager.getInstance().getTrackingInfo());
    EventTracker.getInstance().addEvent(event);
  }

  public void setCallback(ResultCallback<T> callback) {
    this.callback = callback;
  }

  protected void notifyError(String errorCode, String errorMsg) {
    if (callback != null) {
      callback.onError(errorCode, errorMsg);
    }
  }

  protected void notifySuccess(T t) {
    if (callback != null) {
      callback.onSuccess(t);
    }
  }

  public void handleResponse(JSONObject response) {
    if (response != null) {
      // Only the exact string "0000" counts as success. optString turns a missing code into "" and
      // a numeric 0 into "0", and both are treated as errors. A missing message becomes the fixed
      // fallback text.
      String code = response.optString("code");
      String message = response.optString("message", "fallback message");
      if (code.equals("0000")) {
        onJsonSuccess(response);
      } else {
        AppLogger.log("RPRequestHelper", response.toString());
        notifyError(code, message);
      }
    } else {
      // A null reply is reported with -103, the same code ErrorConverter uses for unclassified
      // errors.
      notifyError("-103", "好像哪里出了点问题，请稍后再试！");
    }
  }

  /**
   * Each public sender builds its request, which also records the URL for error tracking, and
   * hands it to RequestManager. Nothing is returned, so results arrive only through the callback.
   */
  public void get(String url) {
    RequestManager.getInstance().addRequest(
        createGetRequest(url), "");
  }

  protected RedPacketJsonRequest createDeleteRequest(String url) {
    this.url = url;
    return new RedPacketJsonRequest(Request.Method.DELETE, url, null, null, this, this);
  }

  public void delete(String url) {
    RequestManager.getInstance().addRequest(
        createDeleteRequest(url), "");
  }

  /**
   * postJson and postString use JsonObjectRequest, so their HTTP errors skip
   * RedPacketJsonRequest's body-text rewriting and keep Volley's own error message.
   */
  public void postJson(String url, JSONObject params) {
    RequestManager.getInstance().addRequest(
        createJsonPost(url, params), "");
  }

  public void postWithParams(String url, Map<String, String> params) {
    RequestManager.getInstance().addRequest(
        createPostWithParams(url, params), "");
  }

  public void postWithPolicy(String url, RetryPolicy policy, Map<String, String> params) {
    RequestManager.getInstance().addRequest(
        createPostWithPolicy(url, policy, params), "");
  }

  public void postString(String url, String params) {
    RequestManager.getInstance().addRequest(
        createStringPost(url, params), "");
  }

  @Override
  public void onResponse(Object response) {
    // The cast holds because both request types deliver a JSONObject to this listener.
    handleResponse((JSONObject) response);
  }
}
