package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;

/**
 * A proxy named in a locator reply.
 */
public class WtcProxyInfo {
	public final String host;
	public final int port;

	public WtcProxyInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * The address to connect to; the host is resolved here.
	 */
	public WtcInetSocketAddressPlatform getInetSocketAddress() {
		return new WtcInetSocketAddressPlatform(host, port);
	}

	@Override
	public String toString() {
		return host + ':' + port;
	}

	public static String toString(WtcProxyInfo[] proxyInfos) {
		if (proxyInfos == null) return "null";
		StringBuffer sb = new StringBuffer().append('[');
		for (int i = 0; i < proxyInfos.length; i++) {
			if (i > 0) sb.append(", ");
			sb.append(proxyInfos[i]);
		}
		return sb.append(']').toString();
	}
}
