/*
 * Builds one outgoing command by writing into a BlockOutputStream created over a BlockCache with
 * the given flag. The constructor rejects codes outside 0 to 0xFFFF, then writes the two-byte code
 * and, for requests or responses, the eight-byte request id, mirroring the header Command reads
 * back. Callers then write the body through the DataOutput methods or the IOUtil helpers, which
 * are given this builder and so write through it. The caller ends with finish to take the filled
 * BlockQueue, or with discard to drop it.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.remote.util.IDataOutput;
import com.fensalor.mq.remote.util.IOUtil;
import com.fensalor.mq.remote.util.databuffer.BlockCache;
import com.fensalor.mq.remote.util.databuffer.BlockOutputStream;
import com.fensalor.mq.remote.util.databuffer.BlockQueue;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class CommandBuilder implements IDataOutput, ICommand {
    private BlockOutputStream bout;
    private DataOutputStream dout;
    private final int command;
    private final long requestId;
    private final int flag;

    CommandBuilder(BlockCache cache, int command, int flag, long requestId) throws IOException {
        super();
        // Example: 65535 passes, while 65536 or -1 throws before the output stream is created.
        if (command < ICommand.MIN_COMMAND || command > ICommand.MAX_COMMAND) {
            throw new IOException("invalid command " + command + ", command must between " + ICommand.MIN_COMMAND + " and "
                    + ICommand.MAX_COMMAND);
        }
        this.flag = flag;
        bout = new BlockOutputStream(cache, flag);
        dout = new DataOutputStream(bout);
        this.command = command;
        writeShort(command);
        // request (0x08) or response (0x10) commands carry a request id
        if ((flag & 0x18) != 0) {
            writeLong(requestId);
        }
        // The id is kept even when the flag did not put it on the wire, so getRequestId returns
        // the given value either way.
        this.requestId = requestId;
    }

    public OutputStream getOutputStream() {
        return bout;
    }

    public int getFlag() {
        return flag;
    }

    public boolean isResponse() {
        return (flag & 0x10) != 0;
    }

    public boolean isRequest() {
        return (flag & 8) != 0;
    }

    /**
     * Finishes the command and releases its queue at once, so the written bytes are dropped
     * instead of sent; it cannot follow an earlier finish.
     */
    public void discard() {
        finish().release();
    }

    public long getRequestId() {
        return requestId;
    }

    public int getCommand() {
        return command;
    }

    /**
     * Both streams are cleared after the queue is detached, so any write, finish or discard after
     * this call throws NullPointerException; the builder keeps no reference to the returned queue.
     */
    public BlockQueue finish() {
        BlockQueue queue = bout.detach();
        bout = null;
        dout = null;
        return queue;
    }

    public void writeByteArray(byte[] b) throws IOException {
        IOUtil.writeByteArray(this, b);
    }

    public void writeByteArray(byte[] b, int off, int len) throws IOException {
        IOUtil.writeByteArray(this, b, off, len);
    }

    public void writeProperties(Properties properties) throws IOException {
        IOUtil.writeProperties(this, properties);
    }

    public void writeString(String str) throws IOException {
        IOUtil.writeString(this, str);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        dout.write(b, off, len);
    }

    public void write(byte[] b) throws IOException {
        dout.write(b);
    }

    public void write(int b) throws IOException {
        dout.write(b);
    }

    public void writeBoolean(boolean v) throws IOException {
        dout.writeBoolean(v);
    }

    public void writeByte(int v) throws IOException {
        dout.writeByte(v);
    }

    public void writeBytes(String s) throws IOException {
        dout.writeBytes(s);
    }

    public void writeChar(int v) throws IOException {
        dout.writeChar(v);
    }

    public void writeChars(String s) throws IOException {
        dout.writeChars(s);
    }

    public void writeDouble(double v) throws IOException {
        dout.writeDouble(v);
    }

    public void writeFloat(float v) throws IOException {
        dout.writeFloat(v);
    }

    public void writeInt(int v) throws IOException {
        dout.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        dout.writeLong(v);
    }

    public void writeShort(int v) throws IOException {
        dout.writeShort(v);
    }

    public void writeUTF(String str) throws IOException {
        dout.writeUTF(str);
    }
}
