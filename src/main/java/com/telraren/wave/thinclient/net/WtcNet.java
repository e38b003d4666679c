/*
 * Fetches a URI over HTTP or HTTPS as text and can parse the body as XML. makeRequestXml calls
 * makeRequestText and parses only 200 responses. makeRequestText loops: open a connection, read
 * the whole body, close, then follow the location header on 301, 302 or 307, or return the code
 * with the body. Failures opening the stream are wrapped in WtcNetworkExceptionPlatform subclasses
 * when they match the unreachable, unknown-host or hostname-verification tests.
 */
package com.telraren.wave.thinclient.net;

import com.telraren.wave.thinclient.WtcLocatorException;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcXml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpStatus;
import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Element;

public class WtcNet {
	private static final String TAG = WtcLog.TAG(WtcNet.class);
	
	/**
	 * Immutable pair of the final HTTP status code and the body decoded as text.
	 */
	public static class WtcHttpResponseText {
		private final int responseCode;
		private final String response;
		
		protected WtcHttpResponseText(int responseCode, String response) {
			this.responseCode = responseCode;
			this.response = response;
		}
		
		public int getResponseCode() {
			return responseCode;
		}
		
		public String getResponse() {
			return response;
		}
	}
	
	/**
     * Requests the uri and parses the response as XML.
     * @return the XML document, or null if the response code is not 200.
     */
    public static Element makeRequestXml(WtcUri uriLocator) throws IOException, WtcLocatorException.WtcLocatorResponseInvalidException {
        // Stays null for any status other than 200, and then no parsing is tried.
        Element xmlResponse = null;
        
        try {
        	WtcLog.info(TAG, "+makeRequestXml(" + uriLocator + ")");
	    	WtcHttpResponseText http = WtcNet.makeRequestText(uriLocator);
		    try {
		    	if (http.getResponseCode() == HttpStatus.SC_OK) {
		    		xmlResponse = WtcXml.toXmlDoc(http.getResponse());
		    	}
			} catch (WtcXml.WtcXmlException ex) {
				// A parse failure becomes a locator exception that carries the raw body text.
				throw new WtcLocatorException.WtcLocatorResponseInvalidException(ex, http.getResponse());
			}
		
	    } finally {
	    	WtcLog.info(TAG, "-makeRequestXml(" + uriLocator + ")");
	    }
        
        return xmlResponse;
    }
	
	/**
     * Requests the uri as text, following 301, 302 and 307 redirects.
     */
    public static WtcHttpResponseText makeRequestText(WtcUri uriLocator) throws IOException {
        try {
        	WtcLog.info(TAG, "+makeRequestText(" + uriLocator + ")");
        	// Each pass handles one URI: a redirect replaces uriLocator and goes round again, and
        	// any other status returns.
        	while (true) {
        		
        		WtcLog.info(TAG, "Request: " + uriLocator);
        		WtcHttpConnectionPlatform conn;
        		try {
        			WtcLog.info(TAG, "+WtcConnection.open(uri)");
        			// The cast gives access to getResponseCode and getHeaderField; open itself
        			// throws IllegalArgumentException for schemes other than http and https.
        			conn = (WtcHttpConnectionPlatform) WtcConnection.open(uriLocator);
        			WtcLog.info(TAG, "-WtcConnection.open(uri)");
        		} catch (IOException ex) {
        			WtcLog.error(TAG, "EXCEPTION: makeRequestText conn=WtcConnection.open(" + uriLocator + ")", ex);
        			throw ex;
        		}
        		
        		
        		InputStream in;
        		try {
            		WtcLog.info(TAG, "+conn.openInputStream()");
        			in = conn.openInputStream();
            		WtcLog.info(TAG, "-conn.openInputStream()");
        		} catch (IOException ex) {
        			WtcLog.error(TAG, "EXCEPTION: makeRequestText inputStream=conn.openInputStream()", ex);
        			// Checks run in this order, so an exception that passes more than one test
        			// gets the first wrapper; one that passes none is rethrown unchanged.
        			if (WtcNetworkExceptionPlatform.isUnreachable(ex)) {
        				ex = new WtcNetworkExceptionPlatform.WtcNetworkUnreachableException(uriLocator, ex);
        			} else if (WtcNetworkExceptionPlatform.isUnknownHostException(ex)) {
        				ex = new WtcNetworkExceptionPlatform.WtcNetworkUnknownHostException(uriLocator, ex);
        			} else if (WtcNetworkExceptionPlatform.isHostnameNotVerified(ex)) {
        				ex = new WtcNetworkExceptionPlatform.WtcNetworkHostnameNotVerifiedException(uriLocator, ex);
        			}
        			throw ex;
        		}
        		
    			int responseCode = conn.getResponseCode();
    			WtcLog.info(TAG, "responseCode=" + responseCode);
        		
		    	String response;
				ByteArrayBuffer responseBuffer = new ByteArrayBuffer(128);
				byte buffer[] = new byte[1024]; 
				int byteRead;
				BufferedInputStream reader = new BufferedInputStream(in);
				try {
					// Reads in 1024-byte chunks into a buffer that starts at 128 bytes and grows,
					// until the stream reports end of data.
					while ( (byteRead = reader.read(buffer)) != -1) {
						responseBuffer.append(buffer, 0, byteRead);
					}
				} catch (IOException e) {
					WtcLog.error(TAG, "EXCEPTION: makeRequestText reader.read(...)", e);
					throw e;
				} finally {
					// Stream and connection are closed even when reading fails, and the read error
					// is then rethrown.
					reader.close();
					conn.close();
				}
				// Bytes are decoded with the platform default charset.
				response = new String(responseBuffer.toByteArray());
				WtcLog.info(TAG, "Response: " + WtcString.quote(response));
		    	// An empty 200 body is only logged and is still returned.
		    	if (WtcString.isNullOrEmpty(response) && responseCode == HttpStatus.SC_OK) {
		    		WtcLog.warn(TAG, "makeRequestText: Unexpected response=" + WtcString.quote(response) + " && responseCode=" + HttpStatus.SC_OK);
		    	}
		    	
				switch (responseCode) {
					case HttpStatus.SC_MOVED_PERMANENTLY:
					case HttpStatus.SC_MOVED_TEMPORARILY:
					case HttpStatus.SC_TEMPORARY_REDIRECT:
		    			String locationHeader = conn.getHeaderField("location");
			    		if (locationHeader == null) throw new IOException("Missing \"location\" redirect header");
			    		// The finally log then names the last URI requested, not the first.
			    		uriLocator = WtcUriPlatform.parse(locationHeader);
			    		break;
			    	default:
			    		// Other codes, such as 404 or 500, still come back with their body, so
			    		// callers must check getResponseCode.
			    		if (HttpStatus.SC_OK != responseCode) {
			    			WtcLog.warn(TAG, "Unknown HTTP response. responseCode=" + responseCode + "; returning response anyway.");
			    		}
			    		return new WtcHttpResponseText(responseCode, response);
				}
        	}
        } finally {
        	WtcLog.info(TAG, "-makeRequestText(" + uriLocator + ")");
        }
    }

}
