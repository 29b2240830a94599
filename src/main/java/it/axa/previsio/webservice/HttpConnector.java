/*
 * Sends one SOAP request per call. executeRequest builds a fresh client with 60-second connect and
 * read timeouts, posts the envelope as UTF-8 text/xml with an empty SOAPAction, and returns the
 * body only for a 200 reply.
 */
package it.axa.previsio.webservice;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Invia le buste SOAP al servizio e ne restituisce la risposta.
 */
public class HttpConnector {

	/**
	 * Milliseconds, for connecting and for reading.
	 */
	private static final int TIMEOUT = 60000;

	/**
	 * POSTs the envelope and returns the reply body. A connect timeout is thrown as
	 * ConnectTimeoutException, a read timeout as SocketTimeoutException, and a reply other than
	 * 200 as IOException.
	 */
	public static String executeRequest(String url, String soapBody) throws IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		DefaultHttpClient client = new DefaultHttpClient(params);
		try {
			HttpPost post = new HttpPost(url);
			// SOAP 1.1 requires the SOAPAction header. Its quoted empty value leaves the operation
			// to be identified by the body element.
			post.setHeader("SOAPAction", "\"\"");
			StringEntity entity = new StringEntity(soapBody, "UTF-8");
			entity.setContentType("text/xml; charset=utf-8");
			post.setEntity(entity);

			HttpResponse response = client.execute(post);
			// The body is read before the status check so that a non-200 error message carries the
			// server's reply text.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + ": " + body);
			}
			return body;
		} finally {
			// Runs on both return and exception, releasing the connections of the client built for
			// this call alone.
			client.getConnectionManager().shutdown();
		}
	}
}
