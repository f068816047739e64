/*
 * Extends DataInputStream with string, byte array and Properties reads. Each read passes this
 * stream to IOUtil, so the wire format is whatever IOUtil defines, matching the writes of
 * DataOutputStream2.
 */
package com.fensalor.mq.remote.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 装饰InputStream,多了readString、readByteArray和readProperties
 */
public class DataInputStream2 extends DataInputStream implements IDataInput {

    public DataInputStream2(InputStream in) {
        super(in);
    }

    public byte[] readByteArray() throws IOException {
        return IOUtil.readByteArray(this);
    }


    public Properties readProperties() throws IOException {
        return IOUtil.readProperties(this);
    }

    public String readString() throws IOException {
        return IOUtil.readString(this);
    }

}
