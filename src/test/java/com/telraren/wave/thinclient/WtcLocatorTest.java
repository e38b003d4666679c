package com.telraren.wave.thinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;

/** The locator request through WtcNet: redirects followed, error codes and failed replies raised. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WtcLocatorTest {
    private final HttpServer http;

    public WtcLocatorTest() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // String.valueOf turns a missing query into "null" instead of throwing, so the
            // endsWith checks always have a string.
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            byte[] body = ("<locator errorCode=\"" + (query.endsWith("=no") ? 2 : 0) + "\"><proxy host=\"127.0.0.1\" port=\"9001\"/></locator>").getBytes();
            int status = query.endsWith("=moved") ? 302 : query.endsWith("=broken") ? 500 : 200;
            // The Location header is sent with every reply, but it only matters for the 302; the
            // redirect target ends in "=MTA" and so gets a 200.
            exchange.getResponseHeaders().add("Location", "http://" + server() + "/locator?packageCode=MTA");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    @After
    public void stop() {
        http.stop(0);
    }

    private String server() {
        // Port 0 at creation lets the OS choose the port, which is read back here.
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** @param packageCode how the test server answers: "moved", "no" proxy, "broken". */
    private WtcProxyInfo[] locate(String packageCode) throws Exception {
        return WtcLocator.locate(WtcLocator.createLocatorUri(server(), false, packageCode, null));
    }

    @Test
    public void locateFollowsRedirectsAndRaisesErrors() throws Exception {
        // The redirect is followed to a 200 reply that lists the single proxy.
        assertEquals("[127.0.0.1:9001]", WtcProxyInfo.toString(locate("moved")));
        try {
            locate("no");
            fail();
        } catch (WtcLocatorException.WtcLocatorErrorCodeException e) {
            // errorCode 2 in the body must surface as NoProxyFound.
            assertEquals(WtcLocatorErrorCodes.NoProxyFound, e.errorCode);
        }
        try {
            locate("broken");
            fail();
        } catch (WtcLocatorException.WtcLocatorResponseEmptyException e) {
            // a reply other than 200 carries no proxies
        }
    }
}
