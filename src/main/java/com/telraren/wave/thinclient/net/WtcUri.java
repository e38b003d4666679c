package com.telraren.wave.thinclient.net;

/**
 * A server address; WtcUriPlatform is the implementation.
 */
public abstract class WtcUri {
	public abstract String getScheme();

	public abstract String getHost();

	/**
	 * @return the port, or -1 if the uri names none.
	 */
	public abstract int getPort();

	public static String toString(WtcUri[] uris) {
		if (uris == null) return "null";
		StringBuffer sb = new StringBuffer().append('[');
		for (int i = 0; i < uris.length; i++) {
			if (i > 0) sb.append(", ");
			sb.append(uris[i]);
		}
		return sb.append(']').toString();
	}
}
