/*
 * Runs two brokers on loopback joined by a link. Broker B runs in a child JVM with the acceptor
 * "fromA", and broker A runs in process with the activator "toB" and a remote queue bound to it.
 * The test waits until B accepts JMS connections, starts A, sends one message to A's remoteQueue
 * and expects it in B's testQueue. It then reads A's linker MBean locally and B's acceptor MBean
 * over B's own RPC JMX connection. The finally block stops A, clears the system properties A used
 * and ends B, so later tests in this JVM start clean.
 */
package com.fensalor.mq.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.jms.client.ConnectionFactoryImpl;
import com.fensalor.mq.config.linker.LinkAcceptorConfig;
import com.fensalor.mq.config.linker.LinkActivatorConfig;
import com.fensalor.mq.jmx.RPCJMXConnectorProvider;
import com.fensalor.mq.server.MQServer;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two brokers on loopback joined by a linker pair: broker B (a child JVM through the launcher's main)
 * accepts the link "fromA", broker A (in-process) activates "toB"; a message sent on A to its remote
 * queue arrives in testQueue on B, and both linkers' MBeans show the link open and its statistics.
 */
public class RemoteQueueTest {
    /**
     * A per-test folder holding both brokers' homes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 120000)
    public void remoteQueueDeliversThroughTheLink() throws Exception {
        int portB = TestBroker.freePort();
        // B gets the acceptor expecting routerA and linker toB with passphrase "pp", and no added
        // resources.
        Path homeB = home("homeB", "<Link-Acceptor retryInterval=\"1000\"><name>fromA</name><targetRouter>routerA</targetRouter>"
                + "<targetLinker>toB</targetLinker><passphrase>pp</passphrase></Link-Acceptor>", "");
        // B's router name is passed to the child JVM as a -D option.
        Process b = TestBroker.startChild(homeB, portB, "-D" + J2EEServer.ROUTER_PROPERTY + "=routerB");
        try {
            Connection conn = null;
            // Retries every 200 ms until B accepts a connection, and fails early if the child
            // process has exited; the test timeout bounds the loop.
            while (conn == null) // until B serves JMS
                try {
                    conn = new ConnectionFactoryImpl("127.0.0.1", portB).createConnection("test", "secret");
                } catch (JMSException e) {
                    assertTrue("broker B ended", b.isAlive());
                    Thread.sleep(200);
                }
            // A's activator points at B's port and at the names B's acceptor uses, with the same
            // passphrase; remoteQueue forwards to testQueue on routerB through toB.
            Path homeA = home("homeA", "<Link-Activator retryInterval=\"1000\"><name>toB</name>"
                    + "<targetRouter>routerB</targetRouter><targetLinker>fromA</targetLinker><passphrase>pp</passphrase>"
                    + "<host>127.0.0.1</host><port>" + portB + "</port></Link-Activator>",
                    "<queue-remote remote-router=\"routerB\" remote-dest=\"testQueue\" binding-linker=\"toB\" dest-type=\"Queue\">"
                    + "<name>remoteQueue</name></queue-remote>");
            // Set before A starts in process, and cleared in the finally block.
            System.setProperty(J2EEServer.ROUTER_PROPERTY, "routerA");
            // A's connection is used only to send and is closed right after.
            Connection a = new ConnectionFactoryImpl("127.0.0.1", TestBroker.start(homeA)).createConnection("test", "secret");
            try {
                Session s = a.createSession(false, Session.AUTO_ACKNOWLEDGE);
                s.createProducer(s.createQueue("remoteQueue")).send(s.createTextMessage("over the link"));
            } finally {
                a.close();
            }
            try {
                conn.start();
                Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
                // Waits up to 60 seconds, which leaves time for the link to open.
                TextMessage got = (TextMessage) s.createConsumer(s.createQueue("testQueue")).receive(60000);
                assertNotNull("the message did not arrive on B", got);
                assertEquals("over the link", got.getText());
            } finally {
                conn.close();
            }
            MBeanServer mbs = MQServer.getInstance().getMBeanServer();
            // Builds the ObjectName from a config with the same name, router and linker as A's
            // activator.
            ObjectName linker = new LinkActivatorConfig("toB", "routerB", "fromA").getObjectName();
            assertEquals(Boolean.TRUE, mbs.getAttribute(linker, "Opened"));
            // The first dispatcher entry must be remoteQueue, forwarding to testQueue.
            CompositeData sent = (CompositeData) ((List<?>) mbs.getAttribute(linker, "MessageDispatcherCompositeDatas")).get(0);
            assertEquals("remoteQueue", sent.get("Name"));
            assertEquals("testQueue", sent.get("Target"));
            // the acceptor on B, over the broker's own JMX connection
            JMXConnector jmx = new RPCJMXConnectorProvider("127.0.0.1", portB, "test", "secret").connect();
            try {
                ObjectName acceptor = new LinkAcceptorConfig("fromA", "routerA", "toB").getObjectName();
                assertEquals(Boolean.TRUE, jmx.getMBeanServerConnection().getAttribute(acceptor, "Opened"));
                CompositeData accepted = (CompositeData) ((List<?>) jmx.getMBeanServerConnection()
                        .getAttribute(acceptor, "MessageAccepterCompositeDatas")).get(0);
                assertEquals("testQueue", accepted.get("Name"));
            } finally {
                jmx.close();
            }
        } finally {
            J2EEServer.stop();
            // Clears what A's in-process start relied on so later tests in this JVM do not inherit
            // it.
            System.clearProperty(J2EEServer.HOME_PROPERTY);
            System.clearProperty(J2EEServer.PORT_PROPERTY);
            System.clearProperty(J2EEServer.ROUTER_PROPERTY);
            // Waits for B to end so its port and files are released before the folder is deleted.
            b.destroy();
            b.waitFor();
        }
    }

    /** A copy of home/ with a realm of its own, the linker given and the resources added. */
    private Path home(String name, String linker, String resources) throws Exception {
        // Each broker home gets the test/secret credentials.
        Path home = TestBroker.copyHome(tmp, name, "user.test=secret");
        Path config = home.resolve("config");
        Files.write(config.resolve("mq_linker.xml"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mq-linker-config>"
                + linker + "</mq-linker-config>\n").getBytes());
        Path res = config.resolve("mq_resource.xml");
        // Adds the resources just before the closing tag, and an empty string leaves the file
        // unchanged.
        Files.write(res, new String(Files.readAllBytes(res), "UTF-8").replace("</mq-resource-config>",
                resources + "</mq-resource-config>").getBytes("UTF-8"));
        return home;
    }
}
