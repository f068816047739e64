/*
 * Project IOException; the constructors that take a cause attach it through initCause, so getCause
 * returns it.
 */
package com.fensalor.mq.util.ex;

import java.io.IOException;

public class MQIOException extends IOException {

    private static final long serialVersionUID = 4239725154047668374L;

    public MQIOException() {
        super();
    }

    public MQIOException(String s) {
        super(s);
    }

    public MQIOException(String message, Throwable cause) {
        super(message);
        this.initCause(cause);
    }

    public MQIOException(Throwable cause) {
        super();
        this.initCause(cause);
    }
}
