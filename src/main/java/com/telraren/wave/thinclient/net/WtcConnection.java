/*
 * Abstract connection whose static open picks an http or https implementation by URI scheme;
 * subclasses supply the connect timeout, the response stream and close. A process-wide default
 * connect timeout, 15000 ms at start, lives in a static field.
 */
package com.telraren.wave.thinclient.net;

import java.io.IOException;
import java.io.InputStream;

public abstract class WtcConnection {
	private static int defaultConnectTimeout = 15000;
	
	public static int getDefaultConnectTimeout() {
		return defaultConnectTimeout;
	}
	public static void setDefaultConnectTimeout(int ms) {
		defaultConnectTimeout = ms;
	}
	
	public abstract void setConnectTimeout(int ms) throws IllegalArgumentException;
	
	/**
	 * Opens a connection for an http or https uri.
	 */
	public static WtcConnection open(WtcUri locator) throws IOException {
		WtcConnection connection;

		String scheme = locator.getScheme();
		// Scheme checks ignore case, so "HTTPS" also matches; a null scheme or any other scheme
		// throws the unchecked IllegalArgumentException, not an IOException.
		if ("https".equalsIgnoreCase(scheme)) {
			connection = new WtcHttpsConnectionPlatform(locator);
		} else if ("http".equalsIgnoreCase(scheme)) {
			connection = new WtcHttpConnectionPlatform(locator);
		} else {
			throw new IllegalArgumentException("uriLocator scheme must be either http, https");
		}
		
		return connection;
	}
	
	public abstract InputStream openInputStream() throws IOException;
	
	public abstract void close() throws IOException;

}
