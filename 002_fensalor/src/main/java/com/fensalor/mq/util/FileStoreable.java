/*
 * Record that FileStore saves as key and content bytes, rebuilt by a static resolve.
 */
package com.fensalor.mq.util;

import java.io.IOException;

public interface FileStoreable {

    public static String REUSE_METHOD="resolve";

    public byte[] getKey() throws IOException;

    public byte[] getContent()throws IOException;
}
