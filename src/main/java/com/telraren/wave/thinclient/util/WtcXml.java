/*
 * Parses XML text into a DOM using the builder factory supplied by
 * WtcDocumentBuilderFactoryPlatform and returns the root element. Any failure surfaces as the
 * single checked WtcXmlException, which wraps the cause.
 */
package com.telraren.wave.thinclient.util;

import com.telraren.wave.thinclient.xml.WtcDocumentBuilderFactoryPlatform;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;

public class WtcXml {
    public static class WtcXmlException extends Exception {
        private static final long serialVersionUID = 1L;

        public WtcXmlException(Throwable cause) {
            super(cause);
        }
    }

    /** @return the document element of the given XML text. */
    public static Element toXmlDoc(String text) throws WtcXmlException {
        try {
            // The text is encoded to UTF-8 bytes before parsing, so the parser reads a byte stream
            // rather than the Java string.
            return WtcDocumentBuilderFactoryPlatform.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes("UTF-8"))).getDocumentElement();
        } catch (Exception e) {
            // The catch covers parse and I/O errors, builder configuration errors and a
            // NullPointerException from null text, and rethrows every one as WtcXmlException.
            throw new WtcXmlException(e);
        }
    }
}
