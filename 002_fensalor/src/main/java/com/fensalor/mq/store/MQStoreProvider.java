/*
 * Narrows the provider's store factory so it returns MQStore instances.
 */
package com.fensalor.mq.store;

public interface MQStoreProvider extends MessageStoreProvider {

    MQStore createMessageStore(String destName, String type, String subscriptionName)
    throws MessageStoreException;
}
