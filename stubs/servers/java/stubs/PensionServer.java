package stubs;

import com.sun.net.httpserver.HttpsServer;

/** TODO: replacement, written by its issue. */
final class PensionServer {

	private PensionServer() {
	}

	static void register(HttpsServer server) {
	}
}
