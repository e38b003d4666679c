package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.net.WtcNet;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.net.WtcUriPlatform;
import com.telraren.wave.thinclient.util.WtcXml;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds the proxies to connect to through an http(s) locator.
 * <p>
 * Request: {@code GET http[s]://<server>/locator?action=locate&packageCode=<packageCode>}, where
 * server is what the user typed, "host" or "host:port" (no port: 80 for http, 443 for https), and
 * characters the uri does not allow in packageCode are %-quoted (e.g. "{" as %7B).
 * <p>
 * Reply, response code 200, XML:
 * <pre>
 * &lt;locator errorCode="0"&gt;
 *   &lt;proxy host="127.0.0.1" port="9001"/&gt;
 * &lt;/locator&gt;
 * </pre>
 * errorCode is a WtcLocatorErrorCodes value in decimal; the proxy elements (host name or address,
 * decimal port) come in the order to try them. Only the root's errorCode attribute and the proxy
 * elements are read; the root's name is not checked.
 */
public class WtcLocator {
	public static final String PATH = "/locator";
	public static final String ACTION_LOCATE = "locate";

	/**
	 * @param action null for ACTION_LOCATE.
	 * @throws IllegalArgumentException if server does not make a valid uri.
	 */
	public static WtcUri createLocatorUri(String server, boolean ssl, String packageCode, String action) {
		if (action == null) action = ACTION_LOCATE;
		try {
			return new WtcUriPlatform(new URI(ssl ? "https" : "http", server, PATH, "action=" + action + "&packageCode=" + packageCode, null));
		} catch (URISyntaxException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Asks the locator for the proxies.
	 * @return at least one proxy.
	 * @throws IOException network failures, typed by WtcNet as WtcNetworkExceptionPlatform where recognized.
	 * @throws WtcLocatorException no reply or no proxy (WtcLocatorResponseEmptyException), an
	 * unreadable reply (WtcLocatorResponseInvalidException), or an error code (WtcLocatorErrorCodeException).
	 */
	public static WtcProxyInfo[] locate(WtcUri uriLocator) throws IOException, WtcLocatorException {
		Element xml = WtcNet.makeRequestXml(uriLocator);
		if (xml == null) throw new WtcLocatorException.WtcLocatorResponseEmptyException(uriLocator);

		int errorCode;
		WtcProxyInfo[] proxyInfos;
		try {
			errorCode = Integer.parseInt(xml.getAttribute("errorCode"));
			NodeList proxies = xml.getElementsByTagName("proxy");
			proxyInfos = new WtcProxyInfo[proxies.getLength()];
			for (int i = 0; i < proxyInfos.length; i++) {
				Element proxy = (Element) proxies.item(i);
				proxyInfos[i] = new WtcProxyInfo(proxy.getAttribute("host"), Integer.parseInt(proxy.getAttribute("port")));
			}
		} catch (NumberFormatException ex) {
			throw new WtcLocatorException.WtcLocatorResponseInvalidException(new WtcXml.WtcXmlException(ex), null);
		}

		if (WtcLocatorErrorCodes.isError(errorCode)) throw new WtcLocatorException.WtcLocatorErrorCodeException(errorCode);
		if (proxyInfos.length == 0) throw new WtcLocatorException.WtcLocatorResponseEmptyException(uriLocator);
		return proxyInfos;
	}
}
