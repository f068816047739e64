/*
 * Maps a link protocol type code to a fresh, empty unit ready for decoding. Only the handshake
 * code is known, and any other code raises IOException.
 */
package com.fensalor.mq.net.protocol;

import com.fensalor.mq.transport.ProtocolFactory;
import com.fensalor.mq.transport.ProtocolUnit;

import java.io.IOException;

public class LinkProtocolFactory implements ProtocolFactory {
    /**
     * Returned by getProtocolMask, and equal in value to LinkProtocolUnit.HANDSHAKE.
     */
    private static final int MASK = 0xC0;

    @Override
    public ProtocolUnit createProtocolUnit(int type) throws IOException {
        switch (type) {
        case LinkProtocolUnit.HANDSHAKE:
            return new HandShake();
        }
        throw new IOException("Invalid link protocol type:" + type);
    }

    @Override
    public int getProtocolMask() {
        return MASK;
    }
}
