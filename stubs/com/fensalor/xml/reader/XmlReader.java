// Stand-in for the host application server's class com.fensalor.xml.reader.XmlReader:
// a pull reader for element-only XML documents (configuration files) over StAX. It stands on one
// tag at a time, skipping white space, comments and the DOCTYPE; atStart/peekLeaf look at the
// current tag, take* consume it and fail with a ScanException when it is not the one asked for.
package com.fensalor.xml.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Locator;
import org.xml.sax.helpers.LocatorImpl;

import com.fensalor.xml.parser.Resolver;

public class XmlReader {
    private final InputStream in;
    private final XMLStreamReader xr;
    private final String systemId;
    private int event;
    private Attributes attributes;

    private XmlReader(File file, final Resolver resolver) throws IOException, ScanException {
        this.systemId = file.toURI().toString();
        this.in = new FileInputStream(file);
        XMLInputFactory f = XMLInputFactory.newDefaultFactory();
        f.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        f.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
        f.setXMLResolver((publicId, sysId, base, ns) -> resolver.resolveEntity(publicId, sysId).getByteStream());
        try {
            xr = f.createXMLStreamReader(systemId, in);
            event = xr.getEventType();
            skip();
        } catch (XMLStreamException e) {
            in.close();
            throw scanFault(e);
        }
    }

    public static XmlReader open(File file, Resolver resolver) throws IOException, ScanException {
        return new XmlReader(file, resolver);
    }

    private ScanException scanFault(XMLStreamException e) {
        ScanException se = new ScanException(e.getMessage(), getLocator());
        se.initCause(e);
        return se;
    }

    /** Moves on from the current event, then past anything that is not a tag or text. */
    private void next() throws ScanException {
        try {
            event = xr.next();
            skip();
        } catch (XMLStreamException e) {
            throw scanFault(e);
        }
    }

    private void skip() throws XMLStreamException {
        while (event != XMLStreamConstants.START_ELEMENT && event != XMLStreamConstants.END_ELEMENT
                && event != XMLStreamConstants.END_DOCUMENT
                && !(event == XMLStreamConstants.CHARACTERS && !xr.isWhiteSpace()))
            event = xr.next();
    }

    /** Where the reader stands now. */
    public Locator getLocator() {
        LocatorImpl l = new LocatorImpl();
        l.setSystemId(systemId);
        if (xr != null) {
            Location loc = xr.getLocation();
            l.setLineNumber(loc.getLineNumber());
            l.setColumnNumber(loc.getColumnNumber());
        }
        return l;
    }

    /** True when the reader stands on a start tag. */
    public boolean atStart() {
        return event == XMLStreamConstants.START_ELEMENT;
    }

    /** True when the reader stands on a start tag of this name. */
    public boolean atStart(String tag) {
        return atStart() && xr.getLocalName().equals(tag);
    }

    private void expectStart(String tag) throws ScanException {
        if (tag == null ? !atStart() : !atStart(tag))
            throw new ScanException("<" + (tag == null ? "element" : tag) + "> expected", getLocator());
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (int i = 0; i < xr.getAttributeCount(); i++)
            values.put(xr.getAttributeLocalName(i), xr.getAttributeValue(i));
        attributes = new Attributes(values, getLocator());
    }

    /** Takes the start tag of this name; its attributes are then given by takeAttribute(s). */
    public void takeStart(String tag) throws IOException, ScanException {
        expectStart(tag);
        next();
    }

    /** Takes any start tag and gives back its name. */
    public String takeStart() throws IOException, ScanException {
        expectStart(null);
        String name = xr.getLocalName();
        next();
        return name;
    }

    /** The attributes of the start tag taken last. */
    public Attributes takeAttributes() {
        return attributes;
    }

    /** A required attribute of the start tag taken last. */
    public String takeAttribute(String name) throws ScanException {
        return attributes.getValue(name);
    }

    /** Takes an end tag of this name. */
    public void takeEnd(String tag) throws IOException, ScanException {
        if (event != XMLStreamConstants.END_ELEMENT || (tag != null && !xr.getLocalName().equals(tag)))
            throw new ScanException("</" + (tag == null ? "element" : tag) + "> expected", getLocator());
        next();
    }

    /** Takes the end tag of the element being read. */
    public void takeEnd() throws IOException, ScanException {
        takeEnd(null);
    }

    /** Takes an element of this name that has no content. */
    public void takeEmpty(String tag) throws IOException, ScanException {
        takeStart(tag);
        takeEnd(tag);
    }

    /** Takes an element of this name holding only text, and gives back the text, trimmed. */
    public String takeLeaf(String tag) throws IOException, ScanException {
        expectStart(tag);
        String text;
        try {
            text = xr.getElementText();
            event = xr.getEventType();
        } catch (XMLStreamException e) {
            throw scanFault(e);
        }
        next();
        return text.trim();
    }

    /** Like takeLeaf when the reader stands on this tag; null otherwise. */
    public String peekLeaf(String tag) throws IOException, ScanException {
        return atStart(tag) ? takeLeaf(tag) : null;
    }

    public void close() throws IOException {
        try {
            xr.close();
        } catch (XMLStreamException e) {
            // the stream is closed below
        }
        in.close();
    }
}
