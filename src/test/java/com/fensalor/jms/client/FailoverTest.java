package com.fensalor.jms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fensalor.jms.client.failover.JMSConnectionFactoryAdapter;
import com.fensalor.net.Muxer;
import com.fensalor.server.J2EEServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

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

    private Process second;

    @After
    public void stop() throws Exception {
        if (second != null)
            second.destroyForcibly();
        J2EEServer.stop();
    }

    @Test(timeout = 120000)
    public void connectsToLiveBrokerAndReconnectsWhenItStops() throws Exception {
        System.setProperty(J2EEServer.HOME_PROPERTY, home("first").getPath());
        System.setProperty(J2EEServer.HOST_PROPERTY, "127.0.0.1");
        System.setProperty(J2EEServer.PORT_PROPERTY, "0");
        J2EEServer.start();
        int dead = freePort(), port1 = Muxer.getMuxer().getPort(), port2 = freePort();
        // The first live broker of the list, past one where nothing listens.
        Connection plain = new FailoverConnectionFactoryImpl("failover:(tcp://127.0.0.1:" + dead + ",tcp://127.0.0.1:"
                + port1 + ")?reconnectAttempts=0&reconnectDelay=200").createConnection("test", "secret");
        plain.start();
        Session s = plain.createSession(false, Session.AUTO_ACKNOWLEDGE);
        s.createProducer(s.createQueue("testQueue")).send(s.createTextMessage("direct"));
        assertEquals("direct", text(s.createConsumer(s.createQueue("testQueue")).receive(5000)));
        plain.close();

        Connection conn = new JMSConnectionFactoryAdapter("failover:(tcp://127.0.0.1:" + port1 + ",tcp://127.0.0.1:"
                + port2 + ")?reconnectDelay=200").createConnection("test", "secret");
        conn.start();
        Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("testQueue");
        Topic topic = session.createTopic("testTopic");
        MessageProducer producer = session.createProducer(null);
        MessageConsumer consumer = session.createConsumer(queue);
        BlockingQueue<Message> heard = new LinkedBlockingQueue<Message>();
        session.createConsumer(topic).setMessageListener(heard::add);
        producer.send(queue, session.createTextMessage("before"));
        assertEquals("before", text(consumer.receive(5000)));
        producer.send(topic, session.createTextMessage("news"));
        assertEquals("news", text(heard.poll(5, TimeUnit.SECONDS)));

        File home2 = home("second");
        second = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-D" + J2EEServer.HOME_PROPERTY + "=" + home2,
                "-D" + J2EEServer.PORT_PROPERTY + "=" + port2, J2EEServer.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(home2, "out.log")).start();
        J2EEServer.stop();
        producer.send(queue, session.createTextMessage("after"));
        assertEquals("after", text(consumer.receive(5000)));
        producer.send(topic, session.createTextMessage("more news"));
        assertEquals("more news", text(heard.poll(5, TimeUnit.SECONDS)));
        conn.close();
    }

    @Test(timeout = 60000)
    public void pingTellsRunningFromStopped() throws Exception {
        System.setProperty(J2EEServer.HOME_PROPERTY, home("pinged").getPath());
        System.setProperty(J2EEServer.HOST_PROPERTY, "127.0.0.1");
        System.setProperty(J2EEServer.PORT_PROPERTY, "0");
        J2EEServer.start();
        int port = Muxer.getMuxer().getPort();
        assertEquals(DomainStatus.RUNNING, new Ping("127.0.0.1", port).ping());
        J2EEServer.stop();
        assertEquals(DomainStatus.STOPED, new Ping("127.0.0.1", port, 2000).ping());
    }

    private static String text(Message m) throws Exception {
        assertNotNull("no message", m);
        return ((TextMessage) m).getText();
    }

    private static int freePort() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return ss.getLocalPort();
        }
    }

    /** A copy of home/ with the user test/secret in its realm. */
    private File home(String name) throws Exception {
        File home = tmp.newFolder(name);
        Path src = Paths.get("home");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, home.toPath().resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(home.toPath().resolve("config/realm.properties"), "user.test=secret\n".getBytes());
        return home;
    }
}
