/*
 * Socket contract: connect to a remote address with a timeout, optionally from a given local
 * address, and expose both streams. shutdown declares no checked exception, while close can throw
 * IOException.
 */
package com.telraren.wave.thinclient.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface WtcSocket {
	public void connect(WtcInetSocketAddressPlatform remoteAddress, int timeout) throws IOException;
	public void connect(WtcInetSocketAddressPlatform remoteAddress, int timeout, WtcInetSocketAddressPlatform localAddress) throws IOException;
	public WtcInetSocketAddressPlatform getRemoteAddress();
	public boolean isConnected();
	
	public void shutdown();
	
	public void close() throws IOException;
	public OutputStream getOutputStream() throws IOException; 
	public InputStream getInputStream() throws IOException;
}
