/*
 * Maps a Volley failure to a JSON object with code and message fields, so callers read every
 * transport error in one shape. The branches are tried in order: a timeout gives -100, server or
 * auth failures take their code from the HTTP response, network errors give -101, and anything
 * else gives -103.
 */
package com.easemob.redpacketsdk.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkError;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorConverter {
  public static JSONObject toJson(VolleyError error) {
    JSONObject jsonObject = new JSONObject();
    try {
      // A null error matches none of the instanceof tests, so it falls through to code -103.
      if (error instanceof TimeoutError) {
        jsonObject.put("code", "-100");
        jsonObject.put("message", "服务器太忙或请求超时");
      } else if (isServerOrAuthError(error)) {
        // The object from buildErrorFromResponse replaces the one created above rather than being
        // merged into it.
        jsonObject = buildErrorFromResponse(error);
      } else if (isNetworkError(error)) {
        jsonObject.put("code", "-101");
        jsonObject.put("message", "未连接到网络，请稍后重试");
      } else {
        jsonObject.put("code", "-103");
        jsonObject.put("message", "好像哪里出了点问题，请稍后再试。");
      }
    } catch (JSONException e) {
      // A JSONException is only printed, and the object built so far is still returned.
      e.printStackTrace();
    }
    return jsonObject;
  }

  private static boolean isNetworkError(VolleyError error) {
    return error instanceof NetworkError;
  }

  private static boolean isServerOrAuthError(VolleyError error) {
    return error instanceof ServerError
        || error instanceof AuthFailureError;
  }

  private static JSONObject buildErrorFromResponse(VolleyError error) {
    JSONObject jsonObject = new JSONObject();
    try {
      NetworkResponse response = error.networkResponse;
      if (response != null) {
        // The HTTP status is stored as a number while every other branch stores a string; callers
        // using optString read both as text, so a 500 becomes "500".
        jsonObject.put("code", response.statusCode);
        jsonObject.put("message", error.getMessage());
      } else {
        // With no response there is no status to report, so the fixed code -102 is used instead.
        jsonObject.put("code", "-102");
        jsonObject.put("message", "连接服务器失败");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObject;
  }
}
