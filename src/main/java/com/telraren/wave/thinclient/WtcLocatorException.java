package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcXml;

/**
 * Failures of a locator lookup (see WtcLocator). Network failures come as
 * WtcNetworkExceptionPlatform instead.
 */
public class WtcLocatorException extends Exception {
	private static final long serialVersionUID = 1L;

	protected WtcLocatorException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The reply could not be read as a locator reply.
	 */
	public static class WtcLocatorResponseInvalidException extends WtcLocatorException {
		private static final long serialVersionUID = 1L;

		public final String response;

		public WtcLocatorResponseInvalidException(WtcXml.WtcXmlException cause, String response) {
			super("response invalid: " + WtcString.quote(response), cause);
			this.response = response;
		}
	}

	/**
	 * No reply (response code not 200), or an OK reply without any proxy.
	 */
	public static class WtcLocatorResponseEmptyException extends WtcLocatorException {
		private static final long serialVersionUID = 1L;

		public WtcLocatorResponseEmptyException(WtcUri uri) {
			super("response empty: " + uri, null);
		}
	}

	/**
	 * The reply carries an error code (WtcLocatorErrorCodes) other than OK.
	 */
	public static class WtcLocatorErrorCodeException extends WtcLocatorException {
		private static final long serialVersionUID = 1L;

		public final int errorCode;

		public WtcLocatorErrorCodeException(int errorCode) {
			super("error code " + WtcLocatorErrorCodes.toString(errorCode), null);
			this.errorCode = errorCode;
		}
	}
}
