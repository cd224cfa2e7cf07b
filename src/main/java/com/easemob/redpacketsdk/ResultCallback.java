/*
 * Generic callback that receives either a parsed result or an error code and message.
 */
package com.easemob.redpacketsdk;

/**
 * Receives the outcome of one request: the parsed value, or an error code and message.
 */
public interface ResultCallback<T> {
  void onSuccess(T t);

  void onError(String code, String message);
}
