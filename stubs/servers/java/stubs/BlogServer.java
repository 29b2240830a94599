package stubs;

import com.sun.net.httpserver.HttpServer;

/** TODO: replacement, written by its issue. */
final class BlogServer {

	private BlogServer() {
	}

	static void register(HttpServer server) {
	}
}
