/*
 * Checks the failover client against real brokers on loopback ports. A
 * FailoverConnectionFactoryImpl skips an address where nothing listens and reaches a live broker.
 * A JMSConnectionFactoryAdapter keeps queue and topic traffic working after the first broker stops
 * and a second takes over the next port in its list. A receive(0) blocks until a late message
 * arrives, and Ping tells a running broker from a stopped one. Each test starts its own broker in
 * a fresh temporary folder, and stop kills any child broker and stops the in-process one after
 * each test.
 */
package com.fensalor.jms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fensalor.jms.client.failover.JMSConnectionFactoryAdapter;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Failover over two brokers on loopback, each with its own home and port: the first runs in-process
 * through the launcher, the second in a child JVM through the launcher's main (its state is static).
 * And Ping against a running broker and a closed port.
 */
public class FailoverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Child JVM running the second broker; null in tests that start none, which stop checks for.
     */
    private Process second;

    @After
    public void stop() throws Exception {
        // Killed forcibly so the child broker does not outlive the test and keep its port.
        if (second != null)
            second.destroyForcibly();
        J2EEServer.stop();
    }

    @Test(timeout = 120000)
    public void connectsToLiveBrokerAndReconnectsWhenItStops() throws Exception {
        // The realm line passed here matches the test/secret credentials every connection below
        // uses.
        int port1 = TestBroker.start(TestBroker.copyHome(tmp, "first", "user.test=secret"));
        // Both ports come from freePort, but only port2 gets a broker later; dead stays unused,
        // giving the first list entry an address nothing answers.
        int dead = TestBroker.freePort(), port2 = TestBroker.freePort();
        // The first live broker of the list, past one where nothing listens.
        Connection plain = new FailoverConnectionFactoryImpl("failover:(tcp://127.0.0.1:" + dead + ",tcp://127.0.0.1:"
                + port1 + ")?reconnectAttempts=0&reconnectDelay=200").createConnection("test", "secret");
        plain.start();
        Session s = plain.createSession(false, Session.AUTO_ACKNOWLEDGE);
        s.createProducer(s.createQueue("testQueue")).send(s.createTextMessage("direct"));
        assertEquals("direct", text(s.createConsumer(s.createQueue("testQueue")).receive(5000)));
        plain.close();

        // port1 is listed first, so the connection starts on the in-process broker and has port2
        // to move to.
        Connection conn = new JMSConnectionFactoryAdapter("failover:(tcp://127.0.0.1:" + port1 + ",tcp://127.0.0.1:"
                + port2 + ")?reconnectDelay=200").createConnection("test", "secret");
        conn.start();
        Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("testQueue");
        Topic topic = session.createTopic("testTopic");
        // No fixed destination, so each send names the queue or the topic and one producer is
        // reused across the failover.
        MessageProducer producer = session.createProducer(null);
        MessageConsumer consumer = session.createConsumer(queue);
        BlockingQueue<Message> heard = new LinkedBlockingQueue<Message>();
        // The listener is attached before the switch, so the later poll checks that the same
        // subscription keeps delivering after reconnecting.
        session.createConsumer(topic).setMessageListener(heard::add);
        producer.send(queue, session.createTextMessage("before"));
        assertEquals("before", text(consumer.receive(5000)));
        producer.send(topic, session.createTextMessage("news"));
        assertEquals("news", text(heard.poll(5, TimeUnit.SECONDS)));

        // The second broker is started before the first is stopped, so the connection has a live
        // address to move to.
        second = TestBroker.startChild(TestBroker.copyHome(tmp, "second", "user.test=secret"), port2);
        J2EEServer.stop();
        // This send must go through the reconnected transport; the 5-second receive leaves room
        // for reconnect attempts spaced by the 200 ms delay.
        producer.send(queue, session.createTextMessage("after"));
        assertEquals("after", text(consumer.receive(5000)));
        producer.send(topic, session.createTextMessage("more news"));
        assertEquals("more news", text(heard.poll(5, TimeUnit.SECONDS)));
        conn.close();
    }

    @Test(timeout = 60000)
    public void receiveZeroWaitsForAMessage() throws Exception {
        int port = TestBroker.start(TestBroker.copyHome(tmp, "waiting", "user.test=secret"));
        Connection conn = new JMSConnectionFactoryAdapter("failover:(tcp://127.0.0.1:" + port + ")")
                .createConnection("test", "secret");
        conn.start();
        Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(session.createQueue("testQueue"));
        // A null here shows the queue starts empty, so the message received below must be the one
        // the thread sends.
        assertNull(consumer.receiveNoWait());
        Session sender = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The thread sleeps 500 ms so the main thread is already blocked in receive(0) before the
        // send happens, and it sends on its own session.
        new Thread(() -> {
            try {
                Thread.sleep(500);
                sender.createProducer(sender.createQueue("testQueue")).send(sender.createTextMessage("late"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // In JMS, receive(0) waits with no time limit; only the test timeout bounds it.
        assertEquals("late", text(consumer.receive(0)));
        conn.close();
    }

    @Test(timeout = 60000)
    public void pingTellsRunningFromStopped() throws Exception {
        int port = TestBroker.start(TestBroker.copyHome(tmp, "pinged", "user.test=secret"));
        assertEquals(DomainStatus.RUNNING, new Ping("127.0.0.1", port).ping());
        J2EEServer.stop();
        // Once the in-process broker stops, nothing listens on the port, so the ping is expected
        // to report STOPED.
        assertEquals(DomainStatus.STOPED, new Ping("127.0.0.1", port, 2000).ping());
    }

    private static String text(Message m) throws Exception {
        assertNotNull("no message", m);
        return ((TextMessage) m).getText();
    }
}
