/*
 * Declares a protocol mask and a way to build a protocol unit for a type code.
 */
package com.fensalor.mq.transport;

import java.io.IOException;

public interface ProtocolFactory {
    public int getProtocolMask();

    public ProtocolUnit createProtocolUnit(int type) throws IOException;
}
