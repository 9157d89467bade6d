/*
 * Wraps one HTTP connection to a fixed URL, exposing the response body through getResponse and
 * disconnecting on close, so callers can use try-with-resources.
 */
package cz.talretro.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DataTransmitter implements Closeable {

	private final HttpURLConnection connection;

	public DataTransmitter(String url) throws IOException {
		// Opening the connection sends nothing yet; the request goes out in getResponse.
		connection = (HttpURLConnection) new URL(url).openConnection();
	}

	// Sends the GET request; an error answer or a failed connection throws IOException.
	public InputStream getResponse() throws IOException {
		return connection.getInputStream();
	}

	@Override
	public void close() {
		connection.disconnect();
	}
}
