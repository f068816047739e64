/*
 * Exercises the plain client's sessions against one in-process broker shared by the whole class.
 * Tests cover point-to-point and publish/subscribe delivery, headers and properties, and the
 * bytes, map, stream, object and text body types. Further tests cover listeners and prefetch,
 * durable subscriptions, transacted and client-acknowledged sessions, browsing, temporary
 * destinations, selectors, and queue and topic connections. Others cover a connection consumer
 * with a server session pool and an encrypted, compressed body. Before each test, open makes a new
 * started connection with one auto-acknowledge session and drains testQueue, so every test starts
 * on an empty queue whatever earlier tests left behind; close then closes that connection and,
 * with it, the sessions the test made on it.
 */
package com.fensalor.jms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transaction.TransactionId;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client's sessions against a broker started in-process by the launcher, on a copy of home/
 * and a free loopback port, used as a program would: new ConnectionFactoryImpl(host, port).
 */
public class SessionTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built once in startBroker; each test takes fresh connections from it.
     */
    private static ConnectionFactoryImpl cf;
    private Connection conn;
    private Session session;
    private Queue queue;

    @BeforeClass
    public static void startBroker() throws Exception {
        // The port is the one TestBroker.start returns for the broker it launched.
        cf = new ConnectionFactoryImpl("127.0.0.1", TestBroker.start(TestBroker.copyHome(tmp, "home", "user.test=secret")));
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        J2EEServer.stop();
    }

    @Before
    public void open() throws Exception {
        conn = cf.createConnection("test", "secret");
        conn.start();
        session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        queue = session.createQueue("testQueue");
        // Each receive waits up to 100 ms, so the loop ends once the queue has been quiet for that
        // long.
        MessageConsumer drain = session.createConsumer(queue);
        while (drain.receive(100) != null)
            ;
        drain.close();
    }

    @After
    public void close() throws Exception {
        conn.close();
    }

    private static String text(Message m) throws JMSException {
        assertNotNull("no message", m);
        return ((TextMessage) m).getText();
    }

    /**
     * Listener callbacks arrive on another thread, so results go through a blocking queue that
     * tests poll with a timeout; a JMSException is added as its text so an assertion shows it.
     */
    private static BlockingQueue<String> collect(MessageConsumer consumer) throws JMSException {
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        consumer.setMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                try {
                    got.add(((TextMessage) m).getText());
                } catch (JMSException e) {
                    got.add(e.toString());
                }
            }
        });
        return got;
    }

    @Test(timeout = 60000)
    public void queueSendAndReceive() throws Exception {
        MessageProducer producer = session.createProducer(queue);
        MessageConsumer consumer = session.createConsumer(queue);
        producer.send(session.createTextMessage("one"));
        // receive with no argument blocks indefinitely; only the test timeout bounds it.
        assertEquals("one", text(consumer.receive()));
        // Priority 7 and a 60000 ms time to live; the expiration header is the send time plus
        // 60000, so it lies in the future when checked.
        producer.send(session.createTextMessage("two"), DeliveryMode.NON_PERSISTENT, 7, 60000);
        Message m = consumer.receive(5000);
        assertEquals("two", text(m));
        assertEquals(7, m.getJMSPriority());
        assertEquals(DeliveryMode.NON_PERSISTENT, m.getJMSDeliveryMode());
        assertTrue(m.getJMSExpiration() > System.currentTimeMillis());
        // A 1 ms time to live means the message has expired after the 100 ms sleep and must not be
        // delivered, so receiveNoWait returns null.
        producer.send(session.createTextMessage("expired"), DeliveryMode.PERSISTENT, 4, 1);
        Thread.sleep(100);
        assertNull(consumer.receiveNoWait());
        producer.send(session.createTextMessage("three"));
        // receiveNoWait does not wait, so the 200 ms sleep gives the message time to reach the
        // consumer first.
        Thread.sleep(200);
        assertEquals("three", text(consumer.receiveNoWait()));
    }

    @Test(timeout = 60000)
    public void clearPropertiesKeepsHeaders() throws Exception {
        TextMessage m = session.createTextMessage("h");
        m.setJMSCorrelationID("corr-1");
        m.setJMSType("kind");
        m.setStringProperty("p", "v");
        // clearProperties drops the property p but must keep the correlation ID and type headers
        // set before it.
        m.clearProperties();
        session.createProducer(queue).send(m);
        Message got = session.createConsumer(queue).receive(5000);
        assertEquals("h", text(got));
        assertEquals("corr-1", got.getJMSCorrelationID());
        assertEquals("kind", got.getJMSType());
        assertNull(got.getStringProperty("p"));
    }

    @Test(timeout = 60000)
    public void messageTypes() throws Exception {
        MessageProducer producer = session.createProducer(queue);
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeInt(42);
        producer.send(bytes);
        MapMessage map = session.createMapMessage();
        map.setString("k", "v");
        producer.send(map);
        StreamMessage stream = session.createStreamMessage();
        stream.writeLong(9L);
        stream.writeString("s");
        producer.send(stream);
        // ArrayList is Serializable, and its equals compares elements, so it matches the
        // Arrays.asList list below.
        producer.send(session.createObjectMessage(new ArrayList<String>(Arrays.asList("o1", "o2"))));
        // The consumer is created after all four sends; the casts rely on messages arriving in
        // send order.
        MessageConsumer consumer = session.createConsumer(queue);
        assertEquals(42, ((BytesMessage) consumer.receive(5000)).readInt());
        assertEquals("v", ((MapMessage) consumer.receive(5000)).getString("k"));
        StreamMessage gotStream = (StreamMessage) consumer.receive(5000);
        assertEquals(9L, gotStream.readLong());
        assertEquals("s", gotStream.readString());
        Serializable object = ((ObjectMessage) consumer.receive(5000)).getObject();
        assertEquals(Arrays.asList("o1", "o2"), object);
    }

    @Test(timeout = 60000)
    public void objectMessageWithoutObject() throws Exception {
        session.createProducer(queue).send(session.createObjectMessage());
        assertNull(((ObjectMessage) session.createConsumer(queue).receive(5000)).getObject());
    }

    @Test(timeout = 60000)
    public void streamReadAfterWholeBytesField() throws Exception {
        StreamMessage stream = session.createStreamMessage();
        stream.writeBytes(new byte[] {1, 2});
        stream.writeInt(7);
        session.createProducer(queue).send(stream);
        StreamMessage got = (StreamMessage) session.createConsumer(queue).receive(5000);
        // A buffer exactly the field's size reads all 2 bytes at once; the following readInt must
        // then go to the next field.
        assertEquals(2, got.readBytes(new byte[2]));
        assertEquals(7, got.readInt());
    }

    @Test(timeout = 60000)
    public void messageListener() throws Exception {
        BlockingQueue<String> got = collect(session.createConsumer(queue));
        // Sending uses a second session, since a session whose consumer has a listener is given
        // over to delivery.
        Session sender = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        sender.createProducer(queue).send(sender.createTextMessage("heard"));
        assertEquals("heard", got.poll(5, TimeUnit.SECONDS));
    }

    @Test(timeout = 60000)
    public void prefetchingListener() throws Exception {
        // Eight sends exceed the window value of 5 on the queue name, and all eight must still
        // reach the listener in order.
        BlockingQueue<String> got = collect(session.createConsumer(session.createQueue("testQueue?Policy.PreFetch.Window=5")));
        Session sender = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer producer = sender.createProducer(queue);
        for (int i = 0; i < 8; i++)
            producer.send(sender.createTextMessage("p" + i));
        for (int i = 0; i < 8; i++)
            assertEquals("p" + i, got.poll(5, TimeUnit.SECONDS));
    }

    @Test(timeout = 60000)
    public void topicPublishSubscribe() throws Exception {
        Topic topic = session.createTopic("testTopic");
        MessageConsumer a = session.createConsumer(topic);
        MessageConsumer b = session.createConsumer(topic);
        // noLocal drops messages published on its own connection, and the producer shares that
        // connection, so this consumer gets nothing within 500 ms.
        MessageConsumer noLocal = session.createConsumer(topic, null, true);
        session.createProducer(topic).send(session.createTextMessage("news"));
        assertEquals("news", text(a.receive(5000)));
        assertEquals("news", text(b.receive(5000)));
        assertNull(noLocal.receive(500));
    }

    @Test(timeout = 60000)
    public void durableSubscriber() throws Exception {
        Connection sub = cf.createConnection("test", "secret");
        // The same client ID and subscription name "dur" on both connections identify the one
        // durable subscription.
        sub.setClientID("durableClient");
        Session s = sub.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = s.createTopic("testTopic");
        // Creating and then closing the subscriber registers the subscription, so the next message
        // is kept while no subscriber is active.
        s.createDurableSubscriber(topic, "dur").close();
        sub.close();
        session.createProducer(topic).send(session.createTextMessage("while away"));
        sub = cf.createConnection("test", "secret");
        sub.setClientID("durableClient");
        sub.start();
        s = sub.createSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber durable = s.createDurableSubscriber(topic, "dur");
        assertEquals("while away", text(durable.receive(5000)));
        durable.close();
        // The subscriber is closed first and the subscription then removed, so stored messages do
        // not pile up for it in later tests.
        s.unsubscribe("dur");
        sub.close();
    }

    @Test(timeout = 60000)
    public void transactedCommitAndRollback() throws Exception {
        Session tx = conn.createSession(true, Session.SESSION_TRANSACTED);
        MessageProducer producer = tx.createProducer(queue);
        MessageConsumer consumer = tx.createConsumer(queue);
        producer.send(tx.createTextMessage("tx"));
        // Sent but not committed, so the consumer sees nothing.
        assertNull(consumer.receive(300));
        tx.commit();
        assertEquals("tx", text(consumer.receive(5000)));
        // Rolling back the transaction that received the message returns it, and it comes back
        // flagged as redelivered.
        tx.rollback();
        Message again = consumer.receive(5000);
        assertEquals("tx", text(again));
        assertTrue(again.getJMSRedelivered());
        // This commit consumes the redelivered copy; the next send is then rolled back, so nothing
        // is left to receive.
        tx.commit();
        producer.send(tx.createTextMessage("dropped"));
        tx.rollback();
        assertNull(consumer.receive(300));
    }

    @Test(timeout = 60000)
    public void clientAcknowledgeAndRecover() throws Exception {
        Session ack = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        ack.createProducer(queue).send(ack.createTextMessage("ack me"));
        MessageConsumer consumer = ack.createConsumer(queue);
        assertEquals("ack me", text(consumer.receive(5000)));
        // recover with nothing acknowledged redelivers the unacknowledged message.
        ack.recover();
        Message again = consumer.receive(5000);
        assertEquals("ack me", text(again));
        // Acknowledged before the second recover, so that recover has nothing to redeliver.
        again.acknowledge();
        ack.recover();
        assertNull(consumer.receive(300));
    }

    @Test(timeout = 60000)
    public void queueBrowser() throws Exception {
        MessageProducer producer = session.createProducer(queue);
        producer.send(session.createTextMessage("b1"));
        producer.send(session.createTextMessage("b2"));
        QueueBrowser browser = session.createBrowser(queue);
        List<String> seen = new ArrayList<String>();
        // Browsing does not consume: after the browser closes, b1 is still the first message a
        // consumer receives.
        for (Enumeration<?> e = browser.getEnumeration(); e.hasMoreElements();)
            seen.add(text((Message) e.nextElement()));
        browser.close();
        assertEquals(Arrays.asList("b1", "b2"), seen);
        assertEquals("b1", text(session.createConsumer(queue).receive(5000)));
    }

    @Test(timeout = 60000)
    public void temporaryDestinationsRequestReply() throws Exception {
        final Session serverSide = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // No fixed destination, since each request names its own reply destination.
        final MessageProducer replier = serverSide.createProducer(null);
        serverSide.createConsumer(queue).setMessageListener(new MessageListener() {
            public void onMessage(Message m) {
                try {
                    replier.send(m.getJMSReplyTo(), serverSide.createTextMessage("re:" + ((TextMessage) m).getText()));
                } catch (JMSException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        TemporaryQueue replyQueue = session.createTemporaryQueue();
        TemporaryTopic replyTopic = session.createTemporaryTopic();
        MessageConsumer queueReplies = session.createConsumer(replyQueue);
        MessageConsumer topicReplies = session.createConsumer(replyTopic);
        MessageProducer requester = session.createProducer(queue);
        // Two requests go to the same queue, one naming the temporary queue and one the temporary
        // topic; the listener answers each at its own reply address.
        for (javax.jms.Destination replyTo : Arrays.asList(replyQueue, replyTopic)) {
            TextMessage request = session.createTextMessage("ping");
            request.setJMSReplyTo(replyTo);
            requester.send(request);
        }
        assertEquals("re:ping", text(queueReplies.receive(5000)));
        assertEquals("re:ping", text(topicReplies.receive(5000)));
        queueReplies.close();
        topicReplies.close();
        // The consumers on the temporary destinations are closed first, since JMS does not allow
        // deleting one that still has consumers.
        replyQueue.delete();
        replyTopic.delete();
    }

    @Test(timeout = 60000)
    public void messageSelector() throws Exception {
        MessageProducer producer = session.createProducer(queue);
        for (int i = 0; i < 4; i++) {
            TextMessage m = session.createTextMessage("s" + i);
            m.setIntProperty("n", i);
            m.setStringProperty("color", i % 2 == 0 ? "red" : "blue");
            producer.send(m);
        }
        // Trace: s0 is red with n=0, s1 blue with n=1, s2 red with n=2, s3 blue with n=3, so only
        // s3 matches both conditions.
        MessageConsumer blue = session.createConsumer(queue, "color = 'blue' AND n > 1");
        assertEquals("s3", text(blue.receive(5000)));
        // The three non-matching messages stay on the queue until the next open drains them.
        assertNull(blue.receive(300));
    }

    @Test(timeout = 60000)
    public void queueAndTopicConnections() throws Exception {
        // The same factory also yields queue-only and topic-only connections with their own
        // session, sender and publisher methods.
        QueueConnection qc = cf.createQueueConnection("test", "secret");
        qc.start();
        QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer receiver = qs.createReceiver(queue);
        qs.createSender(queue).send(qs.createTextMessage("queued"));
        assertEquals("queued", text(receiver.receive(5000)));
        qc.close();
        TopicConnection tc = cf.createTopicConnection("test", "secret");
        tc.start();
        TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = ts.createTopic("testTopic");
        TopicSubscriber subscriber = ts.createSubscriber(topic);
        ts.createPublisher(topic).publish(ts.createTextMessage("published"));
        assertEquals("published", text(subscriber.receive(5000)));
        tc.close();
    }

    @Test(timeout = 60000)
    public void connectionConsumerWithServerSessionPool() throws Exception {
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        // Each pooled session gets a listener that feeds the shared queue; the connection consumer
        // delivers through these sessions.
        AbstractServerSessionPool pool = new AbstractServerSessionPool() {
            protected Session createSession() throws JMSException {
                Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
                s.setMessageListener(new MessageListener() {
                    public void onMessage(Message m) {
                        try {
                            got.add(((TextMessage) m).getText());
                        } catch (JMSException e) {
                            got.add(e.toString());
                        }
                    }
                });
                return s;
            }
        };
        // No selector and at most 2 messages per server session at once, so three messages need
        // more than one batch.
        ConnectionConsumer cc = conn.createConnectionConsumer(queue, null, pool, 2);
        MessageProducer producer = session.createProducer(queue);
        for (int i = 0; i < 3; i++)
            producer.send(session.createTextMessage("cc" + i));
        // Compared as a set because pooled sessions may deliver in any order.
        HashSet<String> seen = new HashSet<String>();
        for (int i = 0; i < 3; i++)
            seen.add(got.poll(5, TimeUnit.SECONDS));
        assertEquals(new HashSet<String>(Arrays.asList("cc0", "cc1", "cc2")), seen);
        cc.close();
    }

    @Test(timeout = 60000)
    public void encryptedAndCompressedMessage() throws Exception {
        // Two hundred copies of "coded" joined by spaces, so the plain text contains "coded coded"
        // many times.
        String body = String.join(" ", Collections.nCopies(200, "coded"));
        TextMessage m = session.createTextMessage(body);
        m.setStringProperty("MQ_FENSALOR_Cipher_Protocols", "AES");
        m.setStringProperty("MQ_FENSALOR_Compress_Algorithm", "gzip");
        session.createProducer(queue).send(m);
        // The broker holds the body as the client coded it: encrypted, then gzip-compressed.
        LocalQueue stored = (LocalQueue) MQServer.getInstance().getLocalQueueManager().getMessageQueue("testQueue");
        // The message is taken inside a broker-side transaction and then rolled back, so it stays
        // on the queue for the consumer at the end.
        TransactionId tx = stored.createTransaction();
        byte[] data = stored.getMessageNoWait(tx).getMessageData();
        stored.rollback(tx);
        // The stored bytes must parse as gzip, showing compression is the last step applied.
        byte[] unzipped = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
        // ISO_8859_1 maps every byte to one character, so any data decodes; the repeated plain
        // text being absent after unzipping shows the body was encrypted before compression.
        assertFalse(new String(unzipped, StandardCharsets.ISO_8859_1).contains("coded coded"));
        assertEquals(body, text(session.createConsumer(queue).receive(5000)));
    }
}
