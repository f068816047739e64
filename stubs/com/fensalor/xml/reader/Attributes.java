// Stand-in for the host application server's class com.fensalor.xml.reader.Attributes:
// the attributes of one start tag taken by XmlReader.
package com.fensalor.xml.reader;

import java.util.List;
import java.util.Map;

import org.xml.sax.Locator;

public class Attributes {
    private final Map<String, String> values;
    private final Locator locator;

    Attributes(Map<String, String> values, Locator locator) {
        this.values = values;
        this.locator = locator;
    }

    /** Fails on any attribute whose name is not in names. */
    public void validate(Locator l, List<String> names) throws ScanException {
        for (String name : values.keySet())
            if (!names.contains(name))
                throw new ScanException("unknown attribute " + name, l);
    }

    /** The value of a required attribute. */
    public String getValue(String name) throws ScanException {
        String v = values.get(name);
        if (v == null)
            throw new ScanException("attribute " + name + " expected", locator);
        return v;
    }

    public String getValue(String name, String def) {
        String v = values.get(name);
        return v != null ? v : def;
    }

    public boolean getBoolean(String name, boolean def) {
        String v = values.get(name);
        return v != null ? Boolean.parseBoolean(v.trim()) : def;
    }
}
