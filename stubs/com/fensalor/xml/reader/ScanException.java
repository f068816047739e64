// Stand-in for the host application server's class com.fensalor.xml.reader.ScanException:
// a fault in a scanned XML document, with its place when known.
package com.fensalor.xml.reader;

import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

public class ScanException extends SAXParseException {
    private static final long serialVersionUID = 1L;

    public ScanException(String message) {
        super(message, null);
    }

    public ScanException(String message, Locator locator) {
        super(message, locator);
    }
}
