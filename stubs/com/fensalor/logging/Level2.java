// Stand-in for the host application server's class com.fensalor.logging.Level2:
// the extra log levels of the host, over java.util.logging.Level.
package com.fensalor.logging;

import java.util.logging.Level;

public class Level2 extends Level {
    private static final long serialVersionUID = 1L;

    public static final Level2 DEBUG = new Level2("DEBUG", Level.FINE.intValue());
    public static final Level2 ERROR = new Level2("ERROR", 950);

    protected Level2(String name, int value) {
        super(name, value);
    }
}
