// Stand-in for the host application server's class com.fensalor.util.UnknownAttributeException.
package com.fensalor.util;

public class UnknownAttributeException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnknownAttributeException(String objectName, String attribute) {
        super("Unknown attribute " + attribute + " of " + objectName);
    }
}
