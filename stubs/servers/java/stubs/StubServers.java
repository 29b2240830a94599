/**
 * Starts the replacements of the app's outside servers on this machine: one http server on
 * 127.0.0.1:80 (blog and push back end, wiki, document site) and one https server on
 * 127.0.0.1:443 for the pension calculation service, with a certificate for pensions.example
 * made at start-up by the JDK's keytool and trusted through the JVM's default SSL context.
 * The app's host names reach 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StubServers {

	private static boolean started;

	private StubServers() {
	}

	public static synchronized void start() throws Exception {
		if (started)
			return;
		// listens where stubs/hosts sends the app's host names (127.0.0.1)
		InetAddress address = InetAddress.getByName("pensions.example");
		HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
		BlogServer.register(http);
		WikiServer.register(http);
		DocumentServer.register(http);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		SSLContext ssl = sslContext();
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		PensionServer.register(https);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		SSLContext.setDefault(ssl);
		started = true;
	}

	/** A key store with a new key for pensions.example; the same store is the trust store. */
	private static SSLContext sslContext() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "stub-servers-tls");
		File store = new File(dir, "pensions.p12");
		char[] password = "stubpass".toCharArray();
		if (!store.exists()) {
			dir.mkdirs();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "pensions", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=pensions.example",
					"-ext", "SAN=dns:pensions.example", "-storetype", "PKCS12", "-keystore", store.getPath(),
					"-storepass", "stubpass", "-keypass", "stubpass").inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}

	// ---- small helpers shared by the replacements ----

	public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void sendText(HttpExchange ex, int status, String contentType, String body) throws IOException {
		send(ex, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	public static String readBody(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(out);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Decodes a query string or a form body (a=1&b=2). */
	public static Map<String, String> params(String query) {
		return params(query, StandardCharsets.UTF_8);
	}

	/** Decodes a form body whose percent escapes stand for bytes of the given charset. */
	public static Map<String, String> params(String query, Charset charset) {
		Map<String, String> map = new LinkedHashMap<>();
		if (query == null || query.isEmpty())
			return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
		return map;
	}

	/** Reads a data file of the replacements (stubs/servers/resources/stubs/NAME). */
	public static String resource(String name) throws IOException {
		try (InputStream in = StubServers.class.getResourceAsStream(name)) {
			if (in == null)
				throw new IOException("missing data file " + name);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
