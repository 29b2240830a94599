package stubs;

import com.sun.net.httpserver.HttpServer;

/** TODO: replacement, written by its issue. */
final class DocumentServer {

	private DocumentServer() {
	}

	static void register(HttpServer server) {
	}
}
