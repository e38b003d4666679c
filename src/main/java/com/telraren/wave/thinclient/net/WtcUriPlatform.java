package com.telraren.wave.thinclient.net;

import java.net.URI;

/**
 * WtcUri on java.net.URI.
 */
public class WtcUriPlatform extends WtcUri {
	private final URI uri;

	public WtcUriPlatform(URI uri) {
		this.uri = uri;
	}

	/**
	 * @throws IllegalArgumentException if the text is not a valid uri.
	 */
	public static WtcUri parse(String uri) {
		return new WtcUriPlatform(URI.create(uri));
	}

	/**
	 * True if the array is null or empty, or holds a null or empty ("") uri.
	 */
	public static boolean isNullOrEmpty(WtcUri[] uris) {
		if (uris == null || uris.length == 0) return true;
		for (WtcUri uri : uris) {
			if (uri == null || uri.toString().length() == 0) return true;
		}
		return false;
	}

	@Override
	public String getScheme() {
		return uri.getScheme();
	}

	@Override
	public String getHost() {
		return uri.getHost();
	}

	@Override
	public int getPort() {
		return uri.getPort();
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
