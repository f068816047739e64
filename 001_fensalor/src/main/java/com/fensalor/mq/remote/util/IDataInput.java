/*
 * DataInput with reads for strings, byte arrays and Properties, as implemented by
 * DataInputStream2.
 */
package com.fensalor.mq.remote.util;

import java.io.DataInput;
import java.io.IOException;
import java.util.Properties;

public interface IDataInput extends DataInput {

    public String readString() throws IOException;

    byte[] readByteArray() throws IOException;

    public Properties readProperties() throws IOException;

}
