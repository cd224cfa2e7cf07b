/*
 * Lazily creates one started Volley request queue with no cache and a plain HttpURLConnection
 * stack. Every request added through it carries the caller's tag, which Volley can later use to
 * cancel requests in bulk.
 */
package com.easemob.redpacketsdk;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/**
 * Holds the one Volley queue that every request of the package goes through. The queue is
 * started when first asked for and needs no Context: it keeps no cache.
 */
public class RequestManager {
  private static RequestManager instance;
  private final RequestQueue requestQueue;

  private RequestManager() {
    requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
    // Started in the constructor, so requests added later are sent at once.
    requestQueue.start();
  }

  public static synchronized RequestManager getInstance() {
    if (instance == null) {
      instance = new RequestManager();
    }
    return instance;
  }

  public void addRequest(Request<?> request, Object tag) {
    request.setTag(tag);
    requestQueue.add(request);
  }
}
