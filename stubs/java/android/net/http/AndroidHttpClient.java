// Stands in for android.net.http.AndroidHttpClient (not in the API 35 the app compiles against):
// an HttpClient of Apache httpclient 4.5 sending the given user agent.
package android.net.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/**
	 * Returns a plain Apache HttpClient; the platform method returns an AndroidHttpClient.
	 */
	public static HttpClient newInstance(String userAgent) {
		return HttpClients.custom().setUserAgent(userAgent).build();
	}
}
