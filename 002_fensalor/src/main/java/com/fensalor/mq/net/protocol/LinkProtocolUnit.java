/*
 * Base for link protocol units, holding the handshake type code.
 */
package com.fensalor.mq.net.protocol;

import com.fensalor.mq.transport.ProtocolUnit;

public abstract class LinkProtocolUnit extends ProtocolUnit {
	public static final int HANDSHAKE = 0xC0;
}
