/*
 * Protocol unit whose only override reports type code 0.
 */
package com.fensalor.mq.transport;

public class Ping extends com.fensalor.mq.transport.ProtocolUnit {
    public int getType() {
        return 0;
    }
}
