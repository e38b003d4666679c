package com.telraren.wave.thinclient.net;

import java.io.IOException;

/**
 * https connection; the https uri makes HttpURLConnection open a HttpsURLConnection.
 */
public class WtcHttpsConnectionPlatform extends WtcHttpConnectionPlatform {
	public WtcHttpsConnectionPlatform(WtcUri uri) throws IOException {
		super(uri);
	}
}
