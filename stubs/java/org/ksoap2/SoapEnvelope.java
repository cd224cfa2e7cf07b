// Stands in for org.ksoap2.SoapEnvelope of ksoap2-android (not served on Maven Central): the SOAP
// version of an envelope.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;
	public static final int VER12 = 120;

	static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The Envelope's namespace: SOAP 1.2 for VER12, else SOAP 1.1. */
	public String envelopeNamespace() {
		return version == VER12 ? ENV12 : ENV11;
	}
}
