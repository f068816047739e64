package com.fensalor.jms.client.example;

import com.fensalor.jms.client.ConnectionFactoryImpl;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 * Sends a message to the broker's queue and receives it, then publishes one to its topic and
 * receives it as a subscriber.
 * Usage: QueueTopicExample host port user password [queue] [topic]
 * (queue and topic default to testQueue and testTopic of home/config/mq_resource.xml).
 */
public class QueueTopicExample {
    public static void main(String[] args) throws Exception {
        // The first four arguments are required; exit code 2 marks a usage error.
        if (args.length < 4) {
            System.err.println("usage: QueueTopicExample host port user password [queue] [topic]");
            System.exit(2);
        }
        ConnectionFactoryImpl factory = new ConnectionFactoryImpl(args[0], Integer.parseInt(args[1]));
        Connection connection = factory.createConnection(args[2], args[3]);
        try {
            // Started before any receive, since a stopped connection delivers nothing and receive
            // would only time out.
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

            Queue queue = session.createQueue(args.length > 4 ? args[4] : "testQueue");
            // Created before sending. For the topic this matters most: a non-durable subscriber
            // gets only messages published after it exists.
            MessageConsumer receiver = session.createConsumer(queue);
            session.createProducer(queue).send(session.createTextMessage("hello, queue"));
            // Waits at most 5000 ms. On timeout it returns null, printed as "nothing received".
            TextMessage fromQueue = (TextMessage) receiver.receive(5000);
            System.out.println("queue " + queue + ": " + (fromQueue == null ? "nothing received" : fromQueue.getText()));

            Topic topic = session.createTopic(args.length > 5 ? args[5] : "testTopic");
            MessageConsumer subscriber = session.createConsumer(topic);
            session.createProducer(topic).send(session.createTextMessage("hello, topic"));
            TextMessage fromTopic = (TextMessage) subscriber.receive(5000);
            System.out.println("topic " + topic + ": " + (fromTopic == null ? "nothing received" : fromTopic.getText()));
        } finally {
            // Closing the connection also closes the session, producers and consumers made above.
            connection.close();
        }
    }
}
