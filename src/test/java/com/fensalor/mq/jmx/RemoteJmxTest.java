/*
 * Drives the broker over JMX the way an operator would, mostly through a single RPC connector
 * opened as "operator" in startBroker and shared by the tests. Queue MBeans are found through
 * ResourceManager's getResource, then read, purged, created, restarted and removed, and a
 * restart's notifications are collected through a blocking queue. Further tests connect as admin
 * over RMI and JMXMP, and every connector type is checked for refusing a wrong password. The tests
 * fill testQueue and read its MessageCount as an absolute value, so each one empties the queue
 * before it finishes.
 */
package com.fensalor.mq.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.jms.client.ConnectionFactoryImpl;
import com.fensalor.mq.config.resource.LocalQueueConfig;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.container.MQMBeanControlNotification;
import com.fensalor.mq.resource.ResourceManagerMBean;
import com.fensalor.mq.server.MQServerMBean;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Manages the broker (started through the launcher on a copy of home/ and a free loopback port)
 * as an operator would, over JMX on the amqrpc connection of RPCJMXConnectorProvider; reads it as
 * admin over the host's RMI (fensalor.jmx.rmi.port) and JMXMP connectors too.
 */
public class RemoteJmxTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The broker's client port, used by the RPC and JMXMP connectors and by JMS sends.
     */
    private static int port;
    /**
     * The RMI port chosen in startBroker, kept for the RMI test.
     */
    private static int rmiPort;
    private static JMXConnector connector;
    private static MBeanServerConnection mbsc;

    @BeforeClass
    public static void startBroker() throws Exception {
        // The RMI port is chosen and put into the system property before TestBroker.start, so it
        // is already in place while the broker starts.
        rmiPort = TestBroker.freePort();
        System.setProperty(J2EEServer.JMX_RMI_PORT_PROPERTY, String.valueOf(rmiPort));
        // The extra entries give the copied home the operator/secret and admin/admin credentials
        // that the tests log in with.
        port = TestBroker.start(TestBroker.copyHome(tmp, "home", "user.operator=secret", "user.admin=admin"));
        connector = new RPCJMXConnectorProvider("127.0.0.1", port, "operator", "secret").connect();
        mbsc = connector.getMBeanServerConnection();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // Checked for null because startBroker can fail before the connector is assigned.
        if (connector != null)
            connector.close();
        J2EEServer.stop();
    }

    /**
     * Resolves a queue name to its ObjectName through ResourceManager's getResource; it takes the
     * connection as a parameter so any connector can be used.
     */
    private static ObjectName queue(MBeanServerConnection mbsc, String name) throws Exception {
        return (ObjectName) mbsc.invoke(ResourceManagerMBean.OBJECT_NAME, "getResource",
                new Object[] { name }, new String[] { String.class.getName() });
    }

    @Test(timeout = 60000)
    public void listsTheBrokersMBeans() throws Exception {
        // Matches every MBean in the com.fensalor.mq domain and requires both the server and
        // resource manager names among them.
        assertTrue(mbsc.queryNames(new ObjectName("com.fensalor.mq:*"), null)
                .containsAll(java.util.Arrays.asList(MQServerMBean.OBJECT_NAME, ResourceManagerMBean.OBJECT_NAME)));
        assertEquals("Running", mbsc.getAttribute(MQServerMBean.OBJECT_NAME, "StateString"));
    }

    @Test(timeout = 60000)
    public void readsAQueueAndPurgesIt() throws Exception {
        // Three messages sent as operator; MessageCount comes back as Long 3, and clearAllMessages
        // returns the Integer count it removed, which leaves the queue empty for the other tests.
        send("operator", "secret", 3);
        ObjectName q = queue(mbsc, "testQueue");
        assertEquals(3L, mbsc.getAttribute(q, "MessageCount"));
        assertEquals("Running", mbsc.getAttribute(q, "StateString"));
        assertEquals(3, mbsc.invoke(q, "clearAllMessages", null, null));
        assertEquals(0L, mbsc.getAttribute(q, "MessageCount"));
    }

    @Test(timeout = 60000)
    public void createsAndRemovesALocalQueueAndGetsItsNotifications() throws Exception {
        LocalQueueConfig config = new LocalQueueConfig("opsQueue");
        String[] sig = { ResourceConfig.class.getName() };
        // createResource returns the new queue's ObjectName, which must equal the one getResource
        // resolves by name.
        ObjectName q = (ObjectName) mbsc.invoke(ResourceManagerMBean.OBJECT_NAME, "createResource",
                new Object[] { config }, sig);
        assertEquals(q, queue(mbsc, "opsQueue"));
        BlockingQueue<Notification> got = new LinkedBlockingQueue<Notification>();
        // The listener is added after creation, so only notifications from the restart reach the
        // queue.
        mbsc.addNotificationListener(q, (n, handback) -> got.add(n), null, null);
        mbsc.invoke(ResourceManagerMBean.OBJECT_NAME, "restartResource", new Object[] { config }, sig);
        poll(got, MQMBeanControlNotification.RUNNING_NOTIFICATION);
        assertEquals("Running", mbsc.getAttribute(q, "StateString"));
        // Removal takes the resource type and name rather than the config; the MBean must then be
        // unregistered.
        mbsc.invoke(ResourceManagerMBean.OBJECT_NAME, "removeResource", new Object[] { ResourceType.Queue, "opsQueue" },
                new String[] { ResourceType.class.getName(), String.class.getName() });
        assertFalse(mbsc.isRegistered(q));
    }

    /**
     * Each poll waits up to 10 seconds and skips other types; if 10 seconds pass with nothing new,
     * the test fails, and the test's 60 second timeout bounds the whole wait.
     */
    private static Notification poll(BlockingQueue<Notification> got, String type) throws InterruptedException {
        for (Notification n; (n = got.poll(10, TimeUnit.SECONDS)) != null;)
            if (n.getType().equals(type))
                return n;
        throw new AssertionError("no notification " + type);
    }

    @Test(timeout = 60000)
    public void aWrongPasswordIsRefused() throws Exception {
        // connect itself returns with the wrong password; the refusal shows up as an IOException
        // from getMBeanServerConnection, and the connector is closed either way.
        JMXConnector c = new RPCJMXConnectorProvider("127.0.0.1", port, "operator", "wrong").connect();
        try {
            c.getMBeanServerConnection();
            fail("connected with a wrong password");
        } catch (IOException expected) {
        } finally {
            c.close();
        }
    }

    @Test(timeout = 60000)
    public void readsAQueueOverRMIAndRefusesAWrongPassword() throws Exception {
        // RMI goes to its own port, while JMXMP below shares the broker's client port.
        readsMessageCount(new RMIJMXConnectorProvider("127.0.0.1", rmiPort, "admin", "admin"));
        refused(new RMIJMXConnectorProvider("127.0.0.1", rmiPort, "admin", "wrong"));
    }

    @Test(timeout = 60000)
    public void readsAQueueOverJMXMPAndRefusesAWrongPassword() throws Exception {
        readsMessageCount(new JMXMPConnectorProvider("127.0.0.1", port, "admin", "admin"));
        refused(new JMXMPConnectorProvider("127.0.0.1", port, "admin", "wrong"));
    }

    /**
     * Non-transacted, auto-acknowledged session; no start() is needed just to produce, and the
     * connection is closed even if a send fails.
     */
    private static void send(String user, String password, int count) throws Exception {
        Connection conn = new ConnectionFactoryImpl("127.0.0.1", port).createConnection(user, password);
        try {
            Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue("testQueue"));
            for (int i = 0; i < count; i++)
                producer.send(session.createTextMessage("m" + i));
        } finally {
            conn.close();
        }
    }

    /** Sends two messages to testQueue as admin, reads its MessageCount through provider, then empties it. */
    private static void readsMessageCount(JMXConnectorProvider provider) throws Exception {
        // Sends two messages and expects exactly 2, so testQueue must be empty on entry; the clear
        // afterwards keeps it that way for the next caller.
        send("admin", "admin", 2);
        JMXConnector c = provider.connect();
        try {
            MBeanServerConnection m = c.getMBeanServerConnection();
            ObjectName q = queue(m, "testQueue");
            assertEquals(2L, m.getAttribute(q, "MessageCount"));
            m.invoke(q, "clearAllMessages", null, null);
        } finally {
            c.close();
        }
    }

    /**
     * connect must throw, and its cause must be a SecurityException. fail raises an
     * AssertionError, which is not an Exception, so the catch does not swallow it.
     */
    private static void refused(JMXConnectorProvider provider) {
        try {
            provider.connect().close();
            fail("connected with a wrong password");
        } catch (Exception expected) {
            assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof SecurityException);
        }
    }
}
