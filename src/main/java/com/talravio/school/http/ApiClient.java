/*
 * Runs HTTP calls through one shared asynchronous client and reports each outcome to the caller's
 * Handler as an ApiResult. request checks connectivity and dispatches to get, post, put or delete,
 * while requestJson posts a JSON body instead of form fields. Each success body goes to
 * handleResponse, which reads the status, msg and data keys, maps data with Gson into the given
 * Parser subclass and calls sendResult; network, parse and HTTP failures go to sendError. The
 * Handler receives what 1 for any reply that carries a server status, including non-success ones,
 * and what 2 for errors, with requestCode in the ApiResult so one Handler can serve several
 * requests.
 */
package com.talravio.school.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.talravio.school.R;
import com.talravio.school.core.http.HttpConfig;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.net.Parser;
import com.talravio.school.api.ApiResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
	
	/**
	 * 默认超时时间10s
	 * */
	private static int timeout = 10 * 1000;
	
	/**
	 * One instance shared by every method here, so its timeout applies to all requests made
	 * through this class.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	
	/**
	 * HTTP REQUEST METHOD
	 * */
	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}
	 
	static {
		client.setTimeout(timeout);
	}
	
	/**
	 * Entry point for form requests: with the network up it forwards to the helper for the method,
	 * otherwise it sends an error with status 0 and no request is made.
	 */
	public static void request( final Context context, HttpMethod httpMethod, final String url, final RequestParams params,
			final int requestCode, final Handler handler, final Class<? extends Parser> parser) {
		
		if (NetworkUtil.isNetworkAvailable(context)) {
			switch (httpMethod) {
			
			case GET:
				get(context, url, params, requestCode, handler, parser);
				break;
				
			case POST:
				post(context, url, params, requestCode, handler, parser);
				break;
				
			case PUT:
				put(context, url, params, requestCode, handler, parser);
				break;
				
			case DELETE:
				delete(context, url, params, requestCode, handler, parser);
				break;
				
			default:
				break;
			}
		} else {
			sendError(0, context.getString(R.string.toast_network_error), requestCode, handler);
		}

	}

	/**
	 * Sends jsonParams as a UTF-8 application/json body through client.post; the body is built
	 * before the network check is made.
	 */
	public static void requestJson(final Context context, HttpMethod httpMethod, final String url,JSONObject jsonParams,
			final int requestCode, final Handler handler, final Class<? extends Parser> clazz) {
		
		ByteArrayEntity entity = null;
		try {
			entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			// An encoding failure reports status 0 with the generic failure text and returns
			// before anything is sent.
			sendError(0, context.getString(R.string.toast_action_failed), requestCode, handler);
			return;
		}

		if (!NetworkUtil.isNetworkAvailable(context)) {

			sendError(0, context.getString(R.string.toast_network_error), requestCode, handler);
		} else {
			try {
				Logger.infoTagged(
						"AsyncHttpRequest." + HttpMethod.POST.name(), url + "\n" 
								+ (jsonParams == null ? "" : jsonParams.toString()));

				// Passing context ties the request to it inside the library, and
				// JsonHttpResponseHandler parses the body into org.json values before these
				// callbacks run.
				client.post(context, HttpConfig.resolve(url), entity, "application/json", new JsonHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// A null object sends no message, so the Handler hears nothing for that
						// reply.
						if (response != null) {
							String json = response.toString();
							handleResponse(context,json, requestCode, handler, clazz);
							Logger.infoTagged("AsyncHttpRequest", "onSuccess");
							Logger.infoTagged("AsyncHttpRequest", response.toString());
						}
						
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
						
						Logger.infoTagged("AsyncHttpRequest", "onFailure");
						Logger.infoTagged("AsyncHttpRequest", responseString);
						// The error body is parsed as JSON: a non-null message key gives the HTTP
						// status with that text, a body without it gives -1 with the generic text,
						// and a body that is not JSON, or any other exception while parsing, also
						// gives -1.
						try {
							JSONObject json = new JSONObject(responseString);
							
							if ( !json.isNull("message")) {
								sendError(statusCode, json.optString("message"), requestCode, handler);
							} else {
								sendError(-1, context.getString(R.string.toast_action_failed), requestCode, handler);
							}
						} catch (Exception e) {
							e.printStackTrace();
							sendError(-1, context.getString(R.string.toast_action_failed), requestCode, handler);
						}
					}

				});

			} catch (Exception e) {
				// Covers exceptions thrown while the request is being set up; failures after it
				// starts arrive through onFailure instead.
				e.printStackTrace();
				sendError(-1, context.getString(R.string.toast_action_failed), requestCode, handler);
			}
		}
	}
	
	/**
	 * GET request
	 * */
	public static void get( final Context context, final String url, final RequestParams params,
			final int requestCode, final Handler handler, final Class<? extends Parser> clazz) {

		Logger.infoTagged(
				"AsyncHttpRequest." + HttpMethod.GET.name(), url + "\n"
						+ (params == null ? "" : params.toString()));
		client.get(HttpConfig.resolve(url), params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		
				// new String(byte[]) decodes with the platform default charset; a null body on
				// success sends no message to the Handler.
				if (responseBody != null) {
					String json = new  String ( responseBody);
					handleResponse(context, json, requestCode, handler, clazz);
					Logger.errorTagged("AsyncHttpRequest", "onSuccess");
					Logger.errorTagged("AsyncHttpRequest", json);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				
				// GET failures always report status -4 instead of the HTTP status, and the raw
				// body text, not any message field in it, becomes the error message; with no body
				// the generic toast_action_failed text is used.
				String errorMsg = context.getString(R.string.toast_action_failed);
				if (responseBody != null) {
					errorMsg = new String( responseBody);	
				}
				
				sendError(-4, errorMsg, requestCode, handler);
				Logger.errorTagged("AsyncHttpRequest", "onFailure");
				Logger.errorTagged("AsyncHttpRequest", errorMsg);
			}
			
			// This and the lifecycle overrides after it only log and send nothing to the Handler,
			// so a cancelled request leaves the caller with no message.
			@Override
			public void onCancel() {
				
				super.onCancel();
				Logger.errorTagged("AsyncHttpRequest", "onCancel");
			}
			
			@Override
			public void onStart() {
				
				Logger.errorTagged("AsyncHttpRequest", "onStart");
			}
			
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
		
				Logger.errorTagged("AsyncHttpRequest", "onProgress");
			}
			
			@Override
			public void onRetry(int retryNo) {
				
				Logger.errorTagged("AsyncHttpRequest", "onRetry");
			}
			
			@Override
			public void onFinish() {
				
				Logger.errorTagged("AsyncHttpRequest", "onFinish");
			}
		});
	}
	
	/** 
	 * POST request
	 * */
	public static void post(final Context context, final String url, final RequestParams params,
			final int requestCode, final Handler handler, final Class<? extends Parser> clazz) {

		Logger.infoTagged(
				"AsyncHttpRequest." + HttpMethod.POST.name(), url + "\n"
						+ (params == null ? "" : params.toString()));

		client.post(HttpConfig.resolve(url), params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		
				if (responseBody != null) {
					
					String json = new String( responseBody);
					handleResponse(context, json, requestCode, handler, clazz);
					Logger.infoTagged("AsyncHttpRequest", "onSuccess");
					Logger.infoTagged("AsyncHttpRequest", json);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				
				// POST failures report the HTTP status; for example a 400 with body
				// {"message":"bad"} gives status "400" and message "bad", a JSON body without
				// message keeps the raw body text, and a body that is not JSON falls back to
				// toast_action_failed.
				String errorMsg = context.getString(R.string.toast_action_failed);
				if (responseBody != null ) {
					errorMsg = new String( responseBody);
					try {
						JSONObject errorJson = new JSONObject(errorMsg);
						if( !errorJson .isNull("message")){
							errorMsg = errorJson.optString("message");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = context.getString(R.string.toast_action_failed);
					}			
				}
					
				sendError(statusCode, errorMsg, requestCode, handler);
				Logger.infoTagged("AsyncHttpRequest", "onFailure");
				Logger.infoTagged("AsyncHttpRequest", errorMsg);
			}
			
			// As in get, these lifecycle overrides only log.
			@Override
			public void onCancel() {
				
				super.onCancel();
				Logger.infoTagged("AsyncHttpRequest", "onCancel");
			}
			
			@Override
			public void onStart() {
				
				Logger.infoTagged("AsyncHttpRequest", "onStart");
			}
			
			@Override
			public void onProgress(long bytesWritten, long totalSize) {

				Logger.infoTagged("AsyncHttpRequest", "onProgress");
			}
			
			@Override
			public void onRetry(int retryNo) {

				Logger.infoTagged("AsyncHttpRequest", "onRetry");
			}
			
			@Override
			public void onFinish() {

				Logger.infoTagged("AsyncHttpRequest", "onFinish");
			}
		});
	}

	/** 
	 * PUT request
	 * */
	public static void put(final Context context, final String url, final RequestParams params,
			final int requestCode, final Handler handler, final Class<? extends Parser> clazz) {

		Logger.infoTagged(
				"AsyncHttpRequest." + HttpMethod.PUT.name(), url + "\n"
						+ (params == null ? "" : params.toString()));

		client.put(HttpConfig.resolve(url), params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		
				if (responseBody != null) {
					
					String json =new String( responseBody);
					handleResponse(context, json, requestCode, handler, clazz);
					Logger.infoTagged("AsyncHttpRequest", "onSuccess");
					Logger.infoTagged("AsyncHttpRequest", json);

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
		
				// PUT failures, like DELETE failures below, pass the HTTP status with the raw body
				// and do not look for a message key.
				String errorMsg = context.getString(R.string.toast_action_failed);
				if (responseBody != null) {
					errorMsg = new String( responseBody);
				}
				
				sendError(statusCode, errorMsg, requestCode, handler);
				Logger.infoTagged("AsyncHttpRequest", "onFailure");
				Logger.infoTagged("AsyncHttpRequest", errorMsg);
			}
		});
	}
 
	/** 
	 * DELETE request
	 * */
	public static void delete(final Context context, final String url, final RequestParams params,
			final int requestCode, final Handler handler, final Class<? extends Parser> clazz) {

		Logger.infoTagged(
				"AsyncHttpRequest." + HttpMethod.DELETE.name(), url + "\n"
						+ (params == null ? "" : params.toString()));
		client.delete(HttpConfig.resolve(url), params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		
				if (responseBody != null) {
					
					String json = new String(responseBody);
					handleResponse(context, json, requestCode, handler, clazz);
					Logger.infoTagged("AsyncHttpRequest", "onSuccess");
					Logger.infoTagged("AsyncHttpRequest", json);

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
			
				String errorMsg = context.getString(R.string.toast_action_failed);
				if (responseBody != null) {
					errorMsg = new String(responseBody);
				}
				
				sendError(statusCode, errorMsg, requestCode, handler);
				Logger.infoTagged("AsyncHttpRequest", "onFailure");
				Logger.infoTagged("AsyncHttpRequest", errorMsg);
			} 
		});
	}
	
	/**
	 * json解析
	 * @param context
	 * @param json
	 * @param requestCode
	 * @param handler
	 * @param clazz
	 */
	private static void handleResponse(Context context, String json, int requestCode,
			Handler handler, Class<? extends Parser> clazz) {

		try {

			// Only a body that is not a JSON object reaches the catch below; a body whose status
			// key is missing or null sends nothing to the Handler.
			JSONObject jsonObject = new JSONObject(json);
			String status = jsonObject.optString("status");
			if (!jsonObject.isNull("status")) {
				
				// A status other than success is still delivered as a result with what 1 and the
				// server's status string: msg becomes the message and the whole body goes in data,
				// or, when msg is absent, the body becomes the message and data is null.
				if ( ! status.equals("success")) {
					if( !jsonObject.isNull("msg")){
						sendResult( status, jsonObject.optString("msg"), requestCode, handler, json);
					}else{
						sendResult( status, json, requestCode, handler, null);
					}
					
				}else{
					
					// data counts as present only when it is neither missing, JSON null nor an
					// empty string; an empty array "[]" passes this check.
					if ( !jsonObject.isNull("data") && !StringUtils.isEmpty(jsonObject.optString("data"))) {
						
						Object data =jsonObject.opt("data");
						// With no class given, the raw org.json value, such as a JSONObject or
						// JSONArray, is handed over as data with the whole body as message.
						if (clazz != null) {
						
							// A non-empty array is mapped element by element; for example data
							// [{...},{...}] yields a two-entity list, with status "200" and the
							// whole body as message. If any element fails to map, list becomes
							// null and stays null, because later add calls throw and are caught by
							// the same catch.
							if( data instanceof JSONArray && ((JSONArray)data).length() > 0){
								List<Object> list = new ArrayList<Object>();
								JSONArray jsonArray = new JSONArray(data.toString());

								for (int i = 0; i < jsonArray.length(); i++) {
									try {
										Object entity = new Gson().fromJson(jsonArray.get(i).toString(), clazz);
										list.add(entity);
									} catch (Exception e) {
										list = null;
										e.printStackTrace();
									}
								}
								
								sendResult( "200", json, requestCode, handler, list);
								
							}else{
								// Objects, and also an empty array, take this branch; Gson cannot
								// map "[]" into an object class, so entity stays null. The message
								// here is the data text alone, not the whole body.
								Object entity =null;
								try {
									
									entity = new Gson().fromJson(data.toString(), clazz);
									Log.e("111", entity.toString());
								} catch (Exception e) {
			
									e.printStackTrace();
								}
								sendResult( "200", jsonObject.optString("data"), requestCode, handler, entity);
							}
						
						} else {
							sendResult( "200", json, requestCode, handler, data);
						}
						
					}else{
						// Success with no usable data delivers msg as the message when present,
						// otherwise the whole body, with data null.
						if( !jsonObject.isNull("msg")){
							sendResult( "200", jsonObject.optString("msg"), requestCode, handler, null);
						}else{
							sendResult( "200", json, requestCode, handler, null);
						}

					}
					
				}
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
			// Status -1 marks a body that could not be read as a JSON object, such as plain text
			// returned with a success code.
			sendError(-1, context.getString(R.string.toast_action_failed), requestCode, handler);
		}

	}

	/**
	 * Wraps the outcome in an ApiResult and queues it on handler with what 1, so the caller's
	 * handleMessage runs on that handler's looper thread; the success paths in handleResponse
	 * always pass status "200".
	 */
	private static void sendResult(String status, String message,
			int requestCode, Handler handler, Object data) {
		
		ApiResult result = new ApiResult();

		result.status = status;
		result.message = message;
		result.requestCode = requestCode;
		result.data = data;
		
		// what 1: request succeeded
		Message msg = Message.obtain(handler, 1, result);
		handler.sendMessage(msg);
	}

	/**
	 * Queues an ApiResult with what 2 and no data; status is errorType as text, which in this
	 * class is 0 for no network or a failed body encoding, -1 for parse or setup failures, -4 for
	 * GET failures and the HTTP status for other failed requests.
	 */
	public static void sendError(int errorType, String errorMsg,
			int requestCode, Handler handler) {

		ApiResult result = new ApiResult();
		result.status = errorType + "";
		result.message = errorMsg;
		result.requestCode = requestCode;

		// what 2: request failed
		Message msg = Message.obtain(handler, 2, result);
		handler.sendMessage(msg);

	}

}
