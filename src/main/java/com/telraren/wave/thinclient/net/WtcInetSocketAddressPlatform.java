/*
 * Socket address whose text form is the resolved IP and port, falling back to the host name when
 * the name did not resolve.
 */
package com.telraren.wave.thinclient.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class WtcInetSocketAddressPlatform extends InetSocketAddress {
	private static final long serialVersionUID = -2330711109608212020L;
	
	public WtcInetSocketAddressPlatform(String hostname, int port) {
		super(hostname, port);
	}

	@Override
	public String toString() {
		StringBuffer sb;
		InetAddress address = getAddress();
		// getAddress is null for an unresolved address, so the name given at construction is
		// printed instead.
		if (address != null) {
			sb = new StringBuffer(address.getHostAddress()).append(':').append(getPort());
		} else {
			sb = new StringBuffer(getHostName()).append(':').append(getPort());
		}
		return sb.toString();
	}
}
