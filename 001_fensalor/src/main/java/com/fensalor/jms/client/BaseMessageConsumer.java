/*
 * Consumer contract used by the client to start, stop, abort and push deliveries to a consumer.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.transport.DeliverMessage;

import javax.jms.MessageConsumer;

public interface BaseMessageConsumer extends MessageConsumer {

    void abort();

    int getConsumerId();

    void asyncReceiveMessage(DeliverMessage deliverMsg);

    void start();

    void stop();

}
