package ru.prinoto.stickman;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's SAX parser as Android has it: it reports elements' local names (androidsvg reads those), which the
 * JDK's parser does only when it is namespace-aware. Registered in META-INF/services for the JVM that runs the app.
 */
public class HostSaxParserFactory extends SAXParserFactory {

    private final SAXParserFactory mJdk = SAXParserFactory.newDefaultInstance();

    public HostSaxParserFactory() {
        mJdk.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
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
