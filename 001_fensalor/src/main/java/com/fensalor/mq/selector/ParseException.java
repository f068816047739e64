/*
 * Checked exception for selector text that cannot be parsed or validated; each constructor passes
 * its reason and cause straight to Exception.
 */
package com.fensalor.mq.selector;

public class ParseException extends Exception {
    
    private static final long serialVersionUID = 6088918906641858719L;

    public ParseException() {
        super();
    }

    public ParseException(String reason, Throwable cause) {
        super(reason, cause);
    }
    
    
    public ParseException(String reason) {
        super(reason);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }
}
