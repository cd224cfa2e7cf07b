// Stands in for org.ksoap2.serialization.SoapSerializationEnvelope of ksoap2-android (not served
// on Maven Central): writes the outgoing call as a SOAP envelope and reads the reply's values.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private SoapObject bodyOut;
	private Object response;
	private String fault;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The text of the reply element's one child, or a Vector of the texts of its children. A SOAP
	 * fault throws an IOException with the fault's reason.
	 */
	public Object getResponse() throws IOException {
		if (fault != null) throw new IOException("SOAP fault: " + fault);
		return response;
	}

	public void write(XmlSerializer s) throws IOException {
		String env = envelopeNamespace();
		s.startDocument("UTF-8", null);
		s.setPrefix("v", env);
		s.startTag(env, "Envelope");
		s.startTag(env, "Body");
		s.setPrefix("n0", bodyOut.namespace);
		s.startTag(bodyOut.namespace, bodyOut.name);
		for (Map.Entry<String, Object> p : bodyOut.properties.entrySet())
			s.startTag(null, p.getKey()).text(String.valueOf(p.getValue())).endTag(null, p.getKey());
		s.endTag(bodyOut.namespace, bodyOut.name);
		s.endTag(env, "Body");
		s.endTag(env, "Envelope");
		s.endDocument();
	}

	public void parse(XmlPullParser p) throws XmlPullParserException, IOException {
		while (p.next() != XmlPullParser.START_TAG || !"Body".equals(p.getName()))
			if (p.getEventType() == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("No SOAP Body");
		p.nextTag();
		boolean isFault = "Fault".equals(p.getName());
		int depth = p.getDepth();
		Vector<String> values = new Vector<String>();
		while (p.next() != XmlPullParser.END_TAG || p.getDepth() > depth) {
			if (p.getEventType() != XmlPullParser.START_TAG || p.getDepth() != depth + 1) continue;
			String name = p.getName();
			String text = readText(p);
			if (name.equals("faultstring") || name.equals("Reason")) fault = text;
			values.add(text);
		}
		if (isFault && fault == null) fault = values.toString();
		// With no reply values this stub gives an empty Vector, while ksoap2 gives null; each
		// value here is a plain String of all nested text, not a SoapPrimitive or SoapObject as in
		// ksoap2.
		response = values.size() == 1 ? values.get(0) : values;
	}

	/** All text inside the current element. */
	private static String readText(XmlPullParser p) throws XmlPullParserException, IOException {
		int depth = p.getDepth();
		StringBuilder sb = new StringBuilder();
		while (p.next() != XmlPullParser.END_TAG || p.getDepth() > depth)
			if (p.getEventType() == XmlPullParser.TEXT) sb.append(p.getText());
		return sb.toString();
	}
}
