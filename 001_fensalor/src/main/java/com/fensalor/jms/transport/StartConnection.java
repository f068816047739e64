package com.fensalor.jms.transport;

/**
 * Starts the delivery of incoming messages for the connection.
 */
public class StartConnection extends JMSProtocolUnit {
    /**
     * This unit has no payload; the type code alone tells the peer to start delivery.
     */
    public int getType() {
	return 66;
    }
}
