/*
 * Carries a Request as a SOAP 1.1 call and wraps the answer as an HttpResponse, so callers can
 * treat both transports alike. performRequest can first rewrite the URL. It copies the request
 * parameters into a "doAct" SOAP object namespaced by RequestManager.baseUrl, then calls the
 * transport with an action made of baseUrl plus the "operate" parameter. The reply is reduced to
 * one string and returned as a UTF-8 body with a fixed 200 OK status.
 */
package com.talravio.school.core.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link NetworkStack} performing SOAP requests.
 */
public class SoapStack implements NetworkStack {

	/**
	 * An interface for transforming URLs before use.
	 */
	public interface UrlRewriter {
		/**
		 * Returns a URL to use instead of the provided one, or null to
		 * indicate this URL should not be used at all.
		 */
		public String rewrite(String url);
	}

	private final UrlRewriter transportUrlRewriter;

	public SoapStack(){
		this(null);
	}

	public SoapStack(UrlRewriter urlRewriter) {
		this.transportUrlRewriter = urlRewriter;
	}
	
	public void addParams(SoapObject request, Map<String, String> params) {
		// Null or empty maps add nothing; each entry becomes one SOAP property.
		if (params == null || params.isEmpty() == true) {
			return;
		}

		Set<String> keys = params.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {

			String key = iterator.next();
			request.addProperty(key, params.get(key));
		}
	}
	
	/**
	 * For a Vector reply the first String element wins, e.g. [SoapObject, "a", "b"] yields "a";
	 * without one, or for any other object, toString() of the whole result is used.
	 */
	private String extractString(Object result){
		if (result instanceof Vector<?>) {
			Vector<?> vector = ((Vector<?>) result);
			for (Object object : vector) {
				if (object instanceof String) {
					return object.toString();
				}
			}
		} 
		return result.toString();
	}

	@Override
	public HttpResponse performRequest(Request<?> request,
			Map<String, String> additionalHeaders) throws IOException {
		
		String url = request.getUrl();
		String transportUrl = url;
		if (transportUrlRewriter != null) {
			transportUrl = transportUrlRewriter.rewrite(url);
			// A null from the rewriter stops the request with an IOException instead of falling
			// back to the original URL.
			if (transportUrl == null) {
				throw new IOException("URL blocked by rewriter: " + url);
			}
		}

		int headerStatus = 200;
		String headerReason = "OK";

		ProtocolVersion ver = new ProtocolVersion("SOAP", 1, 1);

		SoapObject call = new SoapObject(RequestManager.baseUrl, "doAct");

		this.addParams(call, request.getParams());

		// The transport below uses a fixed 180000 ms (three minutes) timeout, independent of the
		// request's own timeout.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.setOutputSoapObject(call);

		/** 绑定 */
		HttpTransportSE androidHttpTransport = new HttpTransportSE(transportUrl,
				180000);

		// The operate value also travels as a property of the call, since addParams copied every
		// entry.
		String paramsCmd = request.getParams().get("operate");
		try {
			androidHttpTransport.call(RequestManager.baseUrl + paramsCmd, envelope);
			
			String responseText = extractString(envelope.getResponse());
			
			

			HttpResponse resp = new BasicHttpResponse(new BasicStatusLine(ver,
					headerStatus, headerReason));
			resp.setEntity(getHttpEntity(responseText));
			return resp;

		} catch (IOException e) {
			throw e;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static HttpEntity getHttpEntity(String responseText) {
		BasicHttpEntity entity = new BasicHttpEntity();
		// The content length comes from the UTF-8 byte count, not the character count, so "é"
		// counts as 2.
		byte[] body = responseText.getBytes(Charset.forName("UTF-8"));
		InputStream in = new ByteArrayInputStream(body);
		entity.setContent(in);
		entity.setContentLength(body.length);
		entity.setContentEncoding("utf-8");

		return entity;
	}
}
