/*
 * IOException that records the remote socket address and the underlying exception, plus static
 * helpers that classify raw exceptions by type, by lower-cased class name or by lower-cased
 * message text. WtcNet uses isUnreachable, isUnknownHostException and isHostnameNotVerified to
 * choose which nested subclass wraps a failed request. The URI constructors derive the address
 * from the URI's host and port, with a default port taken from the scheme.
 */
package com.telraren.wave.thinclient.net;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

public class WtcNetworkExceptionPlatform extends IOException {
    private static final long serialVersionUID = 786021788411188364L;

	private static final String TAG = WtcLog.TAG(WtcNetworkExceptionPlatform.class);
    
    /**
     * True only for a WtcNetworkUnknownHostException or a SocketTimeoutException, including its
     * subclasses; a bare java.net.UnknownHostException that was never wrapped gives false.
     */
    public static boolean mayTryNextServer(Exception ex) {
    	boolean mayTryNextServer = false;
    	mayTryNextServer |= ex instanceof WtcNetworkUnknownHostException;
    	mayTryNextServer |= ex instanceof SocketTimeoutException;
    	return mayTryNextServer;
    }

    /**
     * No message is passed to the IOException constructor, so getMessage is null; toString shows
     * these two fields instead.
     */
    public final WtcInetSocketAddressPlatform address;
    public final Exception innerException;
    
    protected static boolean isIOException(Throwable ex) {
    	return ex != null && ex instanceof IOException;
    }

    protected static boolean isSocketException(Throwable ex) {
    	return ex != null && ex instanceof SocketException;
    }

    public static boolean isUnknownHostException(Exception ex) {
    	if (!isIOException(ex)) return false;
    	
    	// Compares exact class names in lower case, so "java.net.UnknownHostException" matches but
    	// a subclass of it does not.
    	String className = ex.getClass().getName().toLowerCase();
    	boolean isUnknownHost = false;
    	isUnknownHost |= className.equals("java.net.unknownhostexception");
    	isUnknownHost |= className.equals("net.rim.device.cldc.io.dns.dnsexception");
    	return isUnknownHost;
    }
    
    public static boolean isHostnameNotVerified(Exception ex) {
    	if (!isIOException(ex)) return false;

    	boolean isHostnameNotVerified = false;
    	String msg = ex.getMessage();
    	if (msg != null) {
    		msg = msg.toLowerCase();
    		// Pattern.matches must cover the whole message, so "Hostname <x> was not verified"
    		// matches, while the same text with anything after it does not.
    		isHostnameNotVerified |= Pattern.matches("hostname <.*?> was not verified", msg);
    	}    	
    	return isHostnameNotVerified;
    }
    
    public static boolean isUnreachable(Exception ex) {
    	boolean isUnreachable = false;

    	// Only SocketException and its subclasses qualify; a ConnectException always counts, and
    	// any other one counts only when its message contains one of the three phrases.
    	if (isSocketException(ex)) {
    		
	    	if (ex instanceof ConnectException) {
	    		isUnreachable = true;
	    	} else {
				String msg = ex.getMessage();
				if (msg != null) {
					msg = msg.toLowerCase();
					if (msg.contains("no route to host")) {
						isUnreachable = true;
					} else if (msg.contains("network unreachable")) {
						isUnreachable = true;
					} else if (msg.contains("network is unreachable")) {
						isUnreachable = true;
					}
				}
	    	}
    	}
    	return isUnreachable;
    }
    
	/**
	 * True for an IOException whose message contains "apn is not specified" in any letter case.
	 */
	public static boolean isApnError(Throwable ex) {
		boolean isApnError = false;
		if (isIOException(ex)) {
			String msg = ex.getMessage();
			if (msg != null) {
				msg = msg.toLowerCase();
				if (msg.contains("apn is not specified")) {
					isApnError = true;
				}
			}
		}
		return isApnError;
	}

    /**
     * Only the message decides the result; the cause is logged and not inspected, and every call
     * logs a warning.
     */
    public static boolean isRemoteConnectionClosed(SocketException ex) {
    	WtcLog.warn(TAG, "isRemoteConnectionClosed(...)");
    	boolean isRemoteConnectionClosed = false;
    	Throwable cause = ex.getCause();
    	if (cause != null) {
    		WtcLog.info(TAG, "isRemoteConnectionClosed: cause=" + cause, cause);
    	}
    	String msg = ex.getMessage();
    	if (msg != null) {
    		msg = msg.toLowerCase();
    		if (msg.contains("connection reset by peer")) {
    			isRemoteConnectionClosed = true;
    		}
    	}
    	return isRemoteConnectionClosed;
    }
    
    /**
     * "network is unreachable" is matched here too, so the same message can also satisfy
     * isUnreachable.
     */
    public static boolean isLocalConnectionClosed(SocketException ex) {
    	WtcLog.warn(TAG, "isLocalConnectionClosed(...)");
    	boolean isLocalConnectionClosed = false;
    	Throwable cause = ex.getCause();
    	if (cause != null) {
    		WtcLog.info(TAG, "isLocalConnectionClosed: cause=" + cause, cause);
    	}
    	
    	String msg = ex.getMessage();
    	if (msg != null) {
    		msg = msg.toLowerCase();
    		if (msg.contains("connection timed out")) {
    			isLocalConnectionClosed = true;
    		} else if (msg.contains("network is unreachable")) {
    			isLocalConnectionClosed = true;
    		}
    	} 
    	return isLocalConnectionClosed;
    }
    
    protected WtcNetworkExceptionPlatform(WtcInetSocketAddressPlatform address, Exception innerException) {
        this.address = address;
        this.innerException = innerException;
    }
    
    /**
     * The address comes from the URI's host and port, with the port defaulted by scheme.
     */
    public WtcNetworkExceptionPlatform(WtcUri uri, Exception innerException) {
        this(toWtcInetSocketAddress(uri), innerException);
    }

    public String toString() {
        return new StringBuffer()
                .append('{')
                .append("address=").append(address)
                .append(", innerException=").append(innerException)
                .append('}')
                .toString();
    }

    /**
     * Port -1 means the URI has none. The scheme match is case-sensitive here, unlike
     * WtcConnection.open, so "HTTPS" with no port gets 0 rather than 443. Building the address
     * with a host name can start a name lookup.
     */
    protected static WtcInetSocketAddressPlatform toWtcInetSocketAddress(WtcUri uri) {
        int port = uri.getPort();
        if (port == -1) {
            if ("http".equals(uri.getScheme())) {
                port = 80;
            } else if ("https".equals(uri.getScheme())) {
                port = 443;
            } else {
                port = 0;
            }
        }
        return new WtcInetSocketAddressPlatform(uri.getHost(), port);
    }
    
    /**
     * Chosen by WtcNet when isUnreachable accepts the exception from opening the input stream.
     */
    public static class WtcNetworkUnreachableException extends WtcNetworkExceptionPlatform {
		private static final long serialVersionUID = -5749677690136934889L;
		
		public WtcNetworkUnreachableException(WtcInetSocketAddressPlatform address, Exception innerException) {
			super(address, innerException);
		}
		
		public WtcNetworkUnreachableException(WtcUri uri, Exception innerException) {
			super(uri, translate(innerException));
		}

		public static Exception translate(Exception ex) {
			if (ex instanceof ConnectException) {
			}
			return ex;
		}
    }
    
    /**
     * Chosen by WtcNet when isUnknownHostException accepts the exception; mayTryNextServer returns
     * true for it.
     */
    public static class WtcNetworkUnknownHostException extends WtcNetworkExceptionPlatform {
		private static final long serialVersionUID = -4791427279849143246L;

		public WtcNetworkUnknownHostException(WtcInetSocketAddressPlatform address, Exception innerException) {
			super(address, innerException);
		}

		public WtcNetworkUnknownHostException(WtcUri uri, Exception innerException) {
			super(uri, innerException);
		}
	}
    
    /**
     * Chosen by WtcNet when the message matches the hostname-not-verified pattern; it has only a
     * URI constructor.
     */
    public static class WtcNetworkHostnameNotVerifiedException extends WtcNetworkExceptionPlatform {
		private static final long serialVersionUID = -7278000041207334636L;

		public WtcNetworkHostnameNotVerifiedException(WtcUri uri, Exception innerException) {
			super(uri, innerException);
		}
	}
}
