/*
 * A connection that reads and writes whole Block objects and flushes them, optionally forced.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.remote.util.databuffer.Block;

import java.io.IOException;

public interface IBlockConnection extends IConnection {
    Block readBlock() throws IOException;

    void writeBlock(Block block) throws IOException;

    void flush(boolean force) throws IOException;
}
