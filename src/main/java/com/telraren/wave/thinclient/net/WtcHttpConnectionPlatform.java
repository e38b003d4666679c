/*
 * Wraps one HttpURLConnection for a single request. The constructor opens it without following
 * redirects and with the default connect timeout. openInputStream then sends the request and
 * copies the response headers into a map, and getHeaderField reads from that map once it exists.
 * openInputStream must run before close(), because close disconnects and only the copied headers
 * stay readable.
 */
package com.telraren.wave.thinclient.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * http connection on HttpURLConnection. Redirects are not followed here (WtcNet follows them),
 * error codes return their body, and the headers stay readable after close().
 */
public class WtcHttpConnectionPlatform extends WtcConnection {
	private final HttpURLConnection connection;
	private Map<String, String> headers;

	public WtcHttpConnectionPlatform(WtcUri uri) throws IOException {
		// The uri's text is parsed again as a java.net.URL; an https uri makes openConnection
		// return an HttpsURLConnection.
		connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(getDefaultConnectTimeout());
	}

	@Override
	public void setConnectTimeout(int ms) throws IllegalArgumentException {
		connection.setConnectTimeout(ms);
	}

	@Override
	public InputStream openInputStream() throws IOException {
		int responseCode = connection.getResponseCode();
		// Kept for getHeaderField after close().
		headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String name : connection.getHeaderFields().keySet()) {
			// getHeaderFields lists the status line under a null key; skipping it keeps the
			// CASE_INSENSITIVE_ORDER comparator from throwing NullPointerException.
			if (name != null) headers.put(name, connection.getHeaderField(name));
		}
		// For codes of 400 and up the body is on the error stream, so callers can still read it;
		// e.g. a 404 reads getErrorStream and a 302 reads getInputStream.
		InputStream in = (responseCode < 400) ? connection.getInputStream() : connection.getErrorStream();
		// getErrorStream can return null when there is no body, so callers get an empty stream
		// instead of null.
		return (in != null) ? in : new ByteArrayInputStream(new byte[0]);
	}

	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public String getHeaderField(String name) {
		// Before openInputStream has run, the lookup goes to the live connection, which itself
		// triggers the request.
		return (headers != null) ? headers.get(name) : connection.getHeaderField(name);
	}

	@Override
	public void close() throws IOException {
		connection.disconnect();
	}
}
