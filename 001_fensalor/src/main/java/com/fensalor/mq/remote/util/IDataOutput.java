/*
 * DataOutput with writes for strings, whole or partial byte arrays, and Properties, as implemented
 * by DataOutputStream2.
 */
package com.fensalor.mq.remote.util;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Properties;

public interface IDataOutput extends DataOutput {

    public void writeString(String str) throws IOException;

    public void writeByteArray(byte[] bytes) throws IOException;

    public void writeByteArray(byte[] bytes, int off, int len) throws IOException;

    public void writeProperties(Properties p) throws IOException;

}
