/*
 * Request that adds no fields of its own and is identified only by its type code.
 */
package com.fensalor.jms.transport;

public class CloseConnection extends JMSProtocolUnit {

    public int getType() {
        return 68;
    }
}
