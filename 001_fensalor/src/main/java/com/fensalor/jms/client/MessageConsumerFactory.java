/*
 * Picks a synchronous or asynchronous consumer according to the destination's prefetch options.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.client.policy.PreFetchPolicy;
import com.fensalor.jms.destination.DestinationImpl;

import javax.jms.Destination;
import javax.jms.JMSException;

public class MessageConsumerFactory {
    private MessageConsumerFactory() {

    }

    public static BaseMessageConsumerImpl createBaseMessageConsumer(SessionImpl session, int consumerId, Destination dest, String selector,boolean noLocal) throws JMSException {
        // dest must be a DestinationImpl, or this cast throws ClassCastException.
        DestinationImpl desImpl=(DestinationImpl)dest;
        // A window of 0 or less, which is the default, gives a synchronous consumer. Otherwise,
        // for example window 10 with the default factor, the consumer is asynchronous with
        // PreFetchPolicy(10, 0.5).
        int preFatchWindow=desImpl.getOptionIntValue("Policy.PreFetch.Window", 0);
        if(preFatchWindow <= 0){
            return new SyncMessageConsumerImpl(session, consumerId, dest, selector,noLocal);
        }
        float preFetchFactor = desImpl.getOptionFloatValue("Policy.PreFetch.Factor", 0.5F);
        PreFetchPolicy policy = new PreFetchPolicy(preFatchWindow, preFetchFactor);
        return new AsyncMessageConsumerImpl(session, consumerId, dest, selector,noLocal, policy);

    }
}
