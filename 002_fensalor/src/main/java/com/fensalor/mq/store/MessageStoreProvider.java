/*
 * Adds to the provider lifecycle a factory for message stores, with type codes for queue, topic
 * and durable subscription stores.
 */
package com.fensalor.mq.store;

import com.fensalor.mq.container.MQStateManageable;

public interface MessageStoreProvider extends MQStateManageable {

    String TYPE_QUEUE = "Q";
    String TYPE_TOPIC = "T";
    String TYPE_DURABLE_SUBSCRIPTION = "S";

    MessageStore createMessageStore(String destName, String type, String subscriptionName)
    throws MessageStoreException;
}
