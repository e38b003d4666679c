/*
 * Represents the reasons a WtcStack connection ends as a small exception hierarchy. A base class
 * has a protected constructor, and each reason is a static nested subclass that fixes its own
 * message. Each subclass carries the data its reason has, such as an error code, a message type or
 * the underlying cause.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;

/**
 * Why the stack dropped its connection; handed to WtcStackListener.onDisconnected.
 */
public class WtcStackException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Protected, so code outside the package gets instances only through the nested subclasses;
	 * message and cause pass unchanged to Exception.
	 */
	protected WtcStackException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The session was closed; errorCode null or not an error means a normal close.
	 */
	public static class WtcStackSessionCloseException extends WtcStackException {
		private static final long serialVersionUID = 1L;

		public final WtcpErrorCode errorCode;

		public WtcStackSessionCloseException(WtcpErrorCode errorCode) {
			// String concatenation renders a null code as "errorCode=null", and no cause is ever
			// attached.
			super("session closed errorCode=" + errorCode, null);
			this.errorCode = errorCode;
		}
	}

	/**
	 * The proxy closed the connection; cause is null at end of stream.
	 */
	public static class WtcStackRemoteConnectionClosedException extends WtcStackException {
		private static final long serialVersionUID = 1L;

		public WtcStackRemoteConnectionClosedException(Throwable cause) {
			super("remote connection closed", cause);
		}
	}

	public static class WtcStackLocalConnectionClosedException extends WtcStackException {
		private static final long serialVersionUID = 1L;

		public WtcStackLocalConnectionClosedException(Throwable cause) {
			super("local connection closed", cause);
		}
	}

	public static class WtcStackReadUnknownMessageTypeException extends WtcStackException {
		private static final long serialVersionUID = 1L;

		public final int messageType;

		public WtcStackReadUnknownMessageTypeException(int messageType) {
			// The type number is kept both in the message and in a public field, so a handler can
			// read it without parsing text.
			super("unknown message type " + messageType, null);
			this.messageType = messageType;
		}
	}

	public static class WtcStackCryptoHandshakeException extends WtcStackException {
		private static final long serialVersionUID = 1L;

		public WtcStackCryptoHandshakeException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
