/*
 * Wraps one received command, held as a BlockQueue, and decodes it through a DataInputStream
 * layered on a BlockInputStream. The constructor consumes the header at once: the flag comes from
 * the block stream itself, then a two-byte unsigned command code, then an eight-byte request id
 * only when the flag marks a request or response. The read methods then decode the body in the
 * order the sender wrote it, most by delegating to din and the rest through IOUtil. detach moves
 * the streams to a new instance, and release closes whatever stream the instance still holds.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.remote.util.IDataInput;
import com.fensalor.mq.remote.util.IOUtil;
import com.fensalor.mq.remote.util.databuffer.BlockInputStream;
import com.fensalor.mq.remote.util.databuffer.BlockQueue;
import com.fensalor.mq.remote.util.databuffer.IReleaseable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Command implements IDataInput, ICommand, IReleaseable {
    /**
     * Set to null on the source instance by the detach constructor, so release on that instance
     * then does nothing.
     */
    protected BlockInputStream bin;
    protected DataInputStream din;
    protected int flag;
    protected final int command;
    protected long requestId;

    public Command(BlockQueue queue) throws IOException {
        super();
        bin = new BlockInputStream(queue);
        flag = bin.getFlag();
        din = new DataInputStream(bin);
        command = din.readUnsignedShort();
        // request (0x08) or response (0x10) commands carry a request id
        if ((flag & 0x18) != 0) {
            // Example: flag 0x08 gives 0x08 & 0x18 = 0x08, so the next eight bytes are read as the
            // id; flag 0x04 gives 0, nothing more is read and the id stays 0.
            requestId = readLong();
        } else {
            requestId = 0L;
        }
    }

    public InputStream getInputStream() {
        return bin;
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

    public long getRequestId() {
        return requestId;
    }

    /**
     * Hands the streams over and clears them on the source, so only the returned instance can read
     * or release the data; reading from the source afterwards fails with a NullPointerException.
     */
    private Command(Command command) {
        this.bin = command.bin;
        this.din = command.din;
        this.flag = command.flag;
        this.command = command.command;
        this.requestId = command.requestId;
        command.bin = null;
        command.din = null;
    }

    public int getCommand() {
        return command;
    }

    public Command detach() {
        return new Command(this);
    }

    public void release() {
        if (bin != null) {
            bin.close();
        }
    }

    public byte[] readByteArray() throws IOException {
        return IOUtil.readByteArray(din);
    }

    public Properties readProperties() throws IOException {
        return IOUtil.readProperties(din);
    }

    public String readString() throws IOException {
        return IOUtil.readString(din);
    }

    public boolean readBoolean() throws IOException {
        return din.readBoolean();
    }

    public byte readByte() throws IOException {
        return din.readByte();
    }

    public char readChar() throws IOException {
        return din.readChar();
    }

    public double readDouble() throws IOException {
        return din.readDouble();
    }

    public float readFloat() throws IOException {
        return din.readFloat();
    }

    public void readFully(byte[] bytes, int off, int len) throws IOException {
        din.readFully(bytes, off, len);
    }

    public void readFully(byte[] bytes) throws IOException {
        din.readFully(bytes);
    }

    public int readInt() throws IOException {
        return din.readInt();
    }

    public String readLine() throws IOException {
        return din.readLine();
    }

    public long readLong() throws IOException {
        return din.readLong();
    }

    public short readShort() throws IOException {
        return din.readShort();
    }

    public int readUnsignedByte() throws IOException {
        return din.readUnsignedByte();
    }

    public int readUnsignedShort() throws IOException {
        return din.readUnsignedShort();
    }

    public String readUTF() throws IOException {
        return din.readUTF();
    }

    public int skipBytes(int n) throws IOException {
        return din.skipBytes(n);
    }
}
