package stubs;

import com.sun.net.httpserver.HttpServer;

/** TODO: replacement, written by its issue. */
final class WikiServer {

	private WikiServer() {
	}

	static void register(HttpServer server) {
	}
}
