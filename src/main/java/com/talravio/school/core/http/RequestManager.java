/*
 * Holds process-wide HTTP and SOAP settings as mutable static fields, and builds per instance the
 * parts a RequestQueue uses: a disk cache, a delivery bound to the main thread, a dispatcher pool
 * and a transport stack. Every constructor ends in the TransportType one, which reads the cache
 * size, thread count and cache folder statics. Changing those statics later therefore does not
 * affect a manager that already exists.
 */
package com.talravio.school.core.http;

import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.talravio.school.core.util.StorageUtil;

import java.io.File;

public class RequestManager {

	// Cache
	public static boolean cacheEnabled = true;
	public static String cacheDir = "com.talravio.school/file/Cache/";
	public static int diskCacheBytes = 5 * 1024 * 1024;
	public static int dispatcherThreads = 2;

	// Request Manager
	public static boolean debugLogging = false;

	// Retry Policy
	public static int defaultRetries = 5;

	// Http
	public static int connectTimeoutMs = 5000;
	public static int readTimeoutSec = 120;
	
	// SOAP
	public static String baseUrl = "http://192.168.1.101/";

	// Cache
	public Cache cache;
	public DispatcherPool network;
	public Delivery delivery;
	public int retryCount = 5;
	public boolean retryOnFailure = false;
	public long retryDelayMs = 500L;
	public TransportType transport = TransportType.HTTP;

	public static enum TransportType {
		HTTP, SOAP
	}
	public RequestQueue requestQueue;
	/**
	 * Selects SOAP.
	 */
	public RequestManager(){
		this(TransportType.SOAP);
	}
	/**
	 * An HTTP manager with the config's retry policy; the cache folder is HttpConfig.cacheDir.
	 */
	public RequestManager(HttpConfig config){
		this(TransportType.HTTP);
		retryCount = config.retryCount;
		retryOnFailure = config.retryOnFailure;
	}
	public RequestManager(TransportType transport){
		this.transport = transport;
		// HttpConfig.cacheDir takes precedence; RequestManager.cacheDir is used only when it is
		// null.
		File cacheDir = StorageUtil.getDirectory(HttpConfig.cacheDir != null ? HttpConfig.cacheDir : RequestManager.cacheDir);
		cache = new DiskCache(cacheDir, diskCacheBytes);
		// The Handler is tied to the main looper regardless of which thread creates the manager.
		delivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
		network = new DispatcherPool(dispatcherThreads);
		requestQueue = new RequestQueue(createNetwork(transport), this);
	}
	
	public NetworkStack createNetwork(TransportType transport){
		NetworkStack stack = null;
		switch (transport) {
		case SOAP:
			stack = new SoapStack();
			break;
		case HTTP:
			// API level 11 and above get HurlStack; older devices fall back to an
			// AndroidHttpClient wrapped in HttpClientStack.
			stack = 
				Build.VERSION.SDK_INT >= 11 ? 
					new HurlStack() : 
					new HttpClientStack(AndroidHttpClient.newInstance("volley/0"));
			
			break;
		}
		return stack;
	}
}
