package com.fensalor.mq;

public interface Closeable {

    boolean isClosed();

    /**
     * Closes this object.
     * 
     * @param exceptionNote the cause of closing
     */
    void close(Throwable exceptionNote);

}
