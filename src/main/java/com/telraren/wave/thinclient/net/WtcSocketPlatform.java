package com.telraren.wave.thinclient.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * WtcSocket on a java.net.Socket (TCP stream).
 */
public class WtcSocketPlatform implements WtcSocket {
	private Socket socket;
	private WtcInetSocketAddressPlatform remoteAddress;

	public void connect(WtcInetSocketAddressPlatform remoteAddress, int timeout) throws IOException {
		connect(remoteAddress, timeout, null);
	}

	/**
	 * @param timeout in ms; 0 waits without limit.
	 * @param localAddress null lets the system choose.
	 */
	public void connect(WtcInetSocketAddressPlatform remoteAddress, int timeout, WtcInetSocketAddressPlatform localAddress) throws IOException {
		this.remoteAddress = remoteAddress;
		socket = new Socket();
		if (localAddress != null) {
			socket.bind(localAddress);
		}
		socket.connect(remoteAddress, timeout);
	}

	public WtcInetSocketAddressPlatform getRemoteAddress() {
		return remoteAddress;
	}

	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Shuts input and output down, ignoring errors; a blocked read then returns.
	 */
	public void shutdown() {
		if (socket == null) return;
		try {
			socket.shutdownInput();
		} catch (IOException ex) {
			// already shut down or closed
		}
		try {
			socket.shutdownOutput();
		} catch (IOException ex) {
			// already shut down or closed
		}
	}

	public void close() throws IOException {
		if (socket != null) socket.close();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}
}
