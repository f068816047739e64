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
 * as an operator would, over JMX on the amqrpc connection of RPCJMXConnectorProvider.
 */
public class RemoteJmxTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static int port;
    private static JMXConnector connector;
    private static MBeanServerConnection mbsc;

    @BeforeClass
    public static void startBroker() throws Exception {
        port = TestBroker.start(TestBroker.copyHome(tmp, "home", "user.operator=secret"));
        connector = new RPCJMXConnectorProvider("127.0.0.1", port, "operator", "secret").connect();
        mbsc = connector.getMBeanServerConnection();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        if (connector != null)
            connector.close();
        J2EEServer.stop();
    }

    private static ObjectName queue(String name) throws Exception {
        return (ObjectName) mbsc.invoke(ResourceManagerMBean.OBJECT_NAME, "getResource",
                new Object[] { name }, new String[] { String.class.getName() });
    }

    @Test(timeout = 60000)
    public void listsTheBrokersMBeans() throws Exception {
        assertTrue(mbsc.queryNames(new ObjectName("com.fensalor.mq:*"), null)
                .containsAll(java.util.Arrays.asList(MQServerMBean.OBJECT_NAME, ResourceManagerMBean.OBJECT_NAME)));
        assertEquals("Running", mbsc.getAttribute(MQServerMBean.OBJECT_NAME, "StateString"));
    }

    @Test(timeout = 60000)
    public void readsAQueueAndPurgesIt() throws Exception {
        Connection conn = new ConnectionFactoryImpl("127.0.0.1", port).createConnection("operator", "secret");
        try {
            Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue("testQueue"));
            for (int i = 0; i < 3; i++)
                producer.send(session.createTextMessage("m" + i));
        } finally {
            conn.close();
        }
        ObjectName q = queue("testQueue");
        assertEquals(3L, mbsc.getAttribute(q, "MessageCount"));
        assertEquals("Running", mbsc.getAttribute(q, "StateString"));
        assertEquals(3, mbsc.invoke(q, "clearAllMessages", null, null));
        assertEquals(0L, mbsc.getAttribute(q, "MessageCount"));
    }

    @Test(timeout = 60000)
    public void createsAndRemovesALocalQueueAndGetsItsNotifications() throws Exception {
        LocalQueueConfig config = new LocalQueueConfig("opsQueue");
        String[] sig = { ResourceConfig.class.getName() };
        ObjectName q = (ObjectName) mbsc.invoke(ResourceManagerMBean.OBJECT_NAME, "createResource",
                new Object[] { config }, sig);
        assertEquals(q, queue("opsQueue"));
        BlockingQueue<Notification> got = new LinkedBlockingQueue<Notification>();
        mbsc.addNotificationListener(q, (n, handback) -> got.add(n), null, null);
        mbsc.invoke(ResourceManagerMBean.OBJECT_NAME, "restartResource", new Object[] { config }, sig);
        poll(got, MQMBeanControlNotification.RUNNING_NOTIFICATION);
        assertEquals("Running", mbsc.getAttribute(q, "StateString"));
        mbsc.invoke(ResourceManagerMBean.OBJECT_NAME, "removeResource", new Object[] { ResourceType.Queue, "opsQueue" },
                new String[] { ResourceType.class.getName(), String.class.getName() });
        assertFalse(mbsc.isRegistered(q));
    }

    private static Notification poll(BlockingQueue<Notification> got, String type) throws InterruptedException {
        for (Notification n; (n = got.poll(10, TimeUnit.SECONDS)) != null;)
            if (n.getType().equals(type))
                return n;
        throw new AssertionError("no notification " + type);
    }

    @Test(timeout = 60000)
    public void aWrongPasswordIsRefused() throws Exception {
        JMXConnector c = new RPCJMXConnectorProvider("127.0.0.1", port, "operator", "wrong").connect();
        try {
            c.getMBeanServerConnection();
            fail("connected with a wrong password");
        } catch (IOException expected) {
        } finally {
            c.close();
        }
    }
}
