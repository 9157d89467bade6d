/*
 * Checks DataTransmitter against an in-process HTTP server on loopback. The handler answers 200
 * only for /warranty/1/ and 404 for anything else, always sending the same body. The first request
 * must therefore return exactly those bytes, while the second must throw even though a body
 * arrives.
 */
package cz.talretro.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class DataTransmitterTest {

	@Test
	void givesBodyAndThrowsOnErrorAnswer() throws Exception {
		byte[] body = "2030-01-01\n".getBytes(StandardCharsets.UTF_8);
		// Port 0 asks the system for any free port, read back from the server address below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			int status = exchange.getRequestURI().getPath().equals("/warranty/1/") ? 200 : 404;
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			try (DataTransmitter trans = new DataTransmitter(url + "/warranty/1/")) {
				assertArrayEquals(body, trans.getResponse().readAllBytes());
			}
			try (DataTransmitter trans = new DataTransmitter(url + "/warranty/2/")) {
				assertThrows(IOException.class, trans::getResponse);
			}
		} finally {
			server.stop(0);
		}
	}
}
