/*
 * Builds the SOAP 1.1 envelope text by hand for a method and a list of inputs, and pulls return
 * values out of a reply with a namespace-aware pull parser. getWSRequest delegates each input's
 * markup to DatiInput.getRequest, passing it the qualified element name.
 */
package it.axa.previsio.webservice;

import android.util.Xml;

import it.axa.previsio.model.DatiInput;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Costruisce le buste SOAP 1.1 per il servizio Calcoli e ne legge le risposte.
 */
public class WSRequest {

	public static final String NAMESPACE = "http://irsaservizi";
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * Element of each input inside the method element.
	 */
	private static final String INPUT_ELEMENT = "datiInput";

	/**
	 * The method is "prefix:name", e.g. "CalcoliServiceSvc:calcolaPubblica"; the prefix is bound
	 * to NAMESPACE and each input becomes one prefix:datiInput element holding "KEY=v1;v2".
	 */
	public static String getWSRequest(List<DatiInput> datiInput, String method) {
		// Without a colon in method, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		String prefix = method.substring(0, method.indexOf(':'));
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soapenv:Envelope xmlns:soapenv=\"").append(SOAP_ENV).append("\" xmlns:")
				.append(prefix).append("=\"").append(NAMESPACE).append("\">");
		sb.append("<soapenv:Header/><soapenv:Body><").append(method).append(">");
		// Inputs are written in list order. An empty list gives an empty method element.
		for (DatiInput di : datiInput) {
			sb.append(di.getRequest(prefix + ":" + INPUT_ELEMENT));
		}
		sb.append("</").append(method).append("></soapenv:Body></soapenv:Envelope>");
		return sb.toString();
	}

	/**
	 * Returns the text of every element with the given local name, in document order.
	 */
	public static List<String> getResponseListString(String response, String methodReturn)
			throws XmlPullParserException, IOException {
		List<String> list = new ArrayList<String>();
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces processed, getName returns the local name, so a match ignores whatever
		// prefix the reply uses.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(response));
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && methodReturn.equals(parser.getName())) {
				// nextText reads up to the end tag and throws if the element holds child elements.
				// An element with no text gives an empty string.
				list.add(parser.nextText());
			}
			// After nextText the parser stands on the END_TAG, and next moves on from it.
			event = parser.next();
		}
		return list;
	}
}
