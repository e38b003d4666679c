/*
 * Checked base exception for client errors; its protected constructor limits direct creation to
 * subclasses and the package.
 */
package com.telraren.wave.thinclient;

public class WtcClientException extends Exception {
	private static final long serialVersionUID = 1L;

	protected WtcClientException(String message) {
		super(message);
	}

	public static class WtcClientUnsupportedCodecException extends WtcClientException {
		private static final long serialVersionUID = 1L;

		/**
		 * The rejected codec, kept for callers.
		 */
		public final byte audioCodec;

		public WtcClientUnsupportedCodecException(byte audioCodec) {
			super("unsupported audioCodec " + audioCodec);
			this.audioCodec = audioCodec;
		}
	}
}
