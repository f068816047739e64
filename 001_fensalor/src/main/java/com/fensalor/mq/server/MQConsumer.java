/*
 * Marker interface with no members; implementing it adds no methods.
 */
package com.fensalor.mq.server;

public interface MQConsumer {

}
