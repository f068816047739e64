/*
 * A ConsumerAdapter that also presents itself as a TopicSubscriber and returns its destination
 * cast to Topic.
 */
package com.fensalor.jms.adapter;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class TopicSubscriberAdapter extends ConsumerAdapter
                            implements TopicSubscriber{

    public TopicSubscriberAdapter(SessionAdapter session, Topic topic, String messageSelector, String name, boolean noLocal) {
        super(session, topic, messageSelector, name, noLocal);
    }

    public Topic getTopic() throws JMSException {
        return (Topic) getDestination();
    }


}
