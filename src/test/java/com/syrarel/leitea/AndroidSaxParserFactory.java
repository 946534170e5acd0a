package com.syrarel.leitea;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's SAX parser factory, made to parse as Android's does: Android's factory hands out its Expat reader,
 * which processes namespaces unless told otherwise (so handlers get each element's local name), while the JDK's
 * default factory doesn't. Named in META-INF/services/javax.xml.parsers.SAXParserFactory of the test classpath;
 * the parsing itself is the JDK's.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {

    private final SAXParserFactory mJdk = SAXParserFactory.newDefaultInstance();

    public AndroidSaxParserFactory() {
        // Namespace awareness starts on, as Android's factory has it; a test may still turn it off
        // before asking for a parser.
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // Copied on every call, so a setting changed on this factory after it was made reaches
        // each parser it hands out.
        mJdk.setNamespaceAware(isNamespaceAware());
        mJdk.setValidating(isValidating());
        return mJdk.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        mJdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return mJdk.getFeature(name);
    }
}
