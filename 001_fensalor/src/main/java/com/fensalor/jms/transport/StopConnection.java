package com.fensalor.jms.transport;

/**
 * Stops the delivery of incoming messages for the connection.
 */
public class StopConnection extends JMSProtocolUnit {
    /**
     * This unit has no payload; the type code alone tells the peer to stop delivery.
     */
    public int getType() {
	return 67;
    }
}
