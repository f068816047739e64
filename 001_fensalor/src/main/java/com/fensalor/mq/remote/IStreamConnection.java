/*
 * A byte-stream connection with read, write, a flush mark and a flush that may block.
 */
package com.fensalor.mq.remote;

import java.io.IOException;

public interface IStreamConnection extends IConnection {
    void write(byte[] b, int off, int len) throws IOException;

    int read(byte[] b, int off, int len) throws IOException;

    void markFlush() throws IOException;

    void flush(boolean block) throws IOException;
}
