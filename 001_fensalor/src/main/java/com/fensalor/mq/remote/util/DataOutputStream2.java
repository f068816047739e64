/*
 * Extends DataOutputStream with string, byte array and Properties writes. Each write passes this
 * stream to IOUtil, so DataInputStream2 can read back what is written here.
 */
package com.fensalor.mq.remote.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 装饰OutputStream,多了writeString、writeByteArray和writeProperties
 */
public class DataOutputStream2 extends DataOutputStream implements IDataOutput {

    public DataOutputStream2(OutputStream out) {
        super(out);
    }

    public void writeByteArray(byte[] bytes) throws IOException {
        IOUtil.writeByteArray(this, bytes);
    }

    /**
     * Writes only bytes[off, off+len), using the same encoding as the whole-array form.
     */
    public void writeByteArray(byte[] bytes, int off, int len) throws IOException {
        IOUtil.writeByteArray(this, bytes, off, len);
    }

    public void writeProperties(Properties p) throws IOException {
        IOUtil.writeProperties(this, p);
    }

    public void writeString(String str) throws IOException {
        IOUtil.writeString(this, str);
    }

}
