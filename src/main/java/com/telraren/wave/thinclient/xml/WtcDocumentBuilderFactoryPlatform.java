package com.telraren.wave.thinclient.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Thin wrapper around {@link DocumentBuilderFactory} exposing only the
 * subset of the API needed to parse an XML document from a stream.
 */
public class WtcDocumentBuilderFactoryPlatform {

  public static WtcDocumentBuilderFactoryPlatform newInstance() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // These are set before wrapping, so every builder made later inherits them. A parser that
    // rejects a feature keeps its own default for it.
    disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
    disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
    return new WtcDocumentBuilderFactoryPlatform(factory);
  }

  // Turns off a parser feature; parsers that don't support it keep their defaults.
  private static void disableFeature(DocumentBuilderFactory factory, String feature) {
    try {
      factory.setFeature(feature, false);
    } catch (ParserConfigurationException e) {
      // feature not supported by this parser
    }
  }

  private final DocumentBuilderFactory documentBuilderFactory;

  private WtcDocumentBuilderFactoryPlatform(DocumentBuilderFactory documentBuilderFactory) {
    this.documentBuilderFactory = documentBuilderFactory;
  }

  /**
   * Creates a new builder from the shared factory on each call. A DocumentBuilder is not
   * guaranteed to be thread-safe, so give each thread its own.
   */
  public WtcDocumentBuilderPlatform newDocumentBuilder() throws ParserConfigurationException {
    return new WtcDocumentBuilderPlatform(documentBuilderFactory.newDocumentBuilder());
  }

  /**
   * Non-static inner class, so each builder keeps a reference to the wrapper that created it.
   */
  public class WtcDocumentBuilderPlatform {

    private final DocumentBuilder documentBuilder;

    private WtcDocumentBuilderPlatform(DocumentBuilder documentBuilder) {
      this.documentBuilder = documentBuilder;
    }

    public Document parse(InputStream inputStream) throws SAXException, IOException {
      return documentBuilder.parse(inputStream);
    }
  }
}
