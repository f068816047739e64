/*
 * Runs one broker for the whole class on a copied home directory, with routing switched on and a
 * routing connector file holding a single entry. The tests drive it both over JMS and through the
 * platform MBean server. The send and receive helpers each open and close their own connection, so
 * every step stands alone. The create helper passes a ResourceConfig to the resource manager's
 * createResource operation. All tests share this broker and its queues, so messages left on
 * testQueue or maps left registered would reach other tests; the redirect test removes everything
 * it adds.
 */
package com.fensalor.mq.routing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.fensalor.jms.client.ConnectionFactoryImpl;
import com.fensalor.mq.cluster.ClusterManagerMBean;
import com.fensalor.jms.channel.JMSServerChannelManager;
import com.fensalor.mq.config.resource.ConnectionFactoryConfig;
import com.fensalor.mq.config.resource.DeadLetterQueueConfig;
import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.config.resource.DurableSubscriberConfig;
import com.fensalor.mq.config.resource.DynamicQueueConfig;
import com.fensalor.mq.config.resource.LocalQueueConfig;
import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.RemoteQueueConfig;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.TemplateQueueConfig;
import com.fensalor.mq.processer.ProcesserManagerMBean;
import com.fensalor.mq.queue.DynamicQueueManagerMBean;
import com.fensalor.mq.redirect.RedirectMapManagerMBean;
import com.fensalor.mq.resource.ResourceManagerMBean;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MQServerMBean;
import com.fensalor.mq.util.CipherDataByteArrayInputStream;
import com.fensalor.mq.util.CipherDataByteArrayOutputStream;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Routing, redirect maps, processers and the queue kinds of ResourceManager, against a broker
 * started in-process on a copy of home/ with routing used and one routing connector entry, which
 * the licence check skips.
 */
public class RoutingTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ConnectionFactoryImpl cf;
    private static MBeanServer mbs;

    @BeforeClass
    public static void startBroker() throws Exception {
        Path home = TestBroker.copyHome(tmp, "home", "user.carol=secret");
        Path config = home.resolve("config");
        Path services = config.resolve("mq_service.xml");
        // The routing switch is inserted by plain text replacement right after the empty
        // RemoteRouters attribute. If that exact text is absent, replace returns the file
        // unchanged and no UsedRouting attribute is written.
        Files.write(services, new String(Files.readAllBytes(services)).replace("<attribute name=\"RemoteRouters\" value=\"\"/>",
                "<attribute name=\"RemoteRouters\" value=\"\"/><attribute name=\"UsedRouting\" value=\"true\"/>").getBytes());
        // The connector file is overwritten with one entry that points at loopback and gives no
        // port. The connector test expects this entry to show Stopped while the broker runs.
        Files.write(config.resolve("mq_routing_connector.xml"), ("<RoutingConnectors><RoutingConnector name=\"toRouter2\""
                + " class=\"com.fensalor.mq.routing.RoutingConnector\"><attribute name=\"RemoteHost\" value=\"127.0.0.1\"/>"
                + "</RoutingConnector></RoutingConnectors>").getBytes());
        // The value returned by TestBroker.start is the factory's second argument next to the
        // host. Every test assumes the broker is up once this returns.
        cf = new ConnectionFactoryImpl("127.0.0.1", TestBroker.start(home));
        // The MBean server is taken from the running server only after start, and all the JMX
        // calls below go through it.
        mbs = MQServer.getInstance().getMBeanServer();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // A single stop after the last test ends the broker shared by the whole class.
        J2EEServer.stop();
    }

    /**
     * A non-transacted auto-acknowledge session makes the send complete on its own. The finally
     * block closes the connection even when the send throws.
     */
    private static void send(String queue, String text) throws Exception {
        Connection conn = cf.createConnection("carol", "secret");
        try {
            Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            s.createProducer(s.createQueue(queue)).send(s.createTextMessage(text));
        } finally {
            conn.close();
        }
    }

    private static String receive(String queue) throws Exception {
        Connection conn = cf.createConnection("carol", "secret");
        try {
            // JMS delivers nothing to consumers until the connection is started, so without this
            // call receive would always time out.
            conn.start();
            Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Waits up to five seconds. A null result means nothing arrived in time, and callers
            // then compare it against the expected text.
            TextMessage msg = (TextMessage) s.createConsumer(s.createQueue(queue)).receive(5000);
            return msg == null ? null : msg.getText();
        } finally {
            conn.close();
        }
    }

    private static ObjectName create(ResourceConfig config) throws Exception {
        // The signature names ResourceConfig, the operation's declared parameter type, so
        // subclasses such as LocalQueueConfig or TemplateQueueConfig can be passed through it. The
        // result is the new resource's ObjectName.
        return (ObjectName) mbs.invoke(ResourceManagerMBean.OBJECT_NAME, "createResource", new Object[] { config },
                new String[] { ResourceConfig.class.getName() });
    }

    /**
     * Sending and then receiving on the same queue shows it both accepts and delivers. Any older
     * message left on that queue would be received instead and fail the comparison.
     */
    private static void roundTrip(String queue) throws Exception {
        send(queue, "to " + queue);
        assertEquals("to " + queue, receive(queue));
    }

    @Test(timeout = 60000)
    public void twoRemoteConnectionFactories() throws Exception {
        // Creating the second factory after the first shows that both can be registered side by
        // side, each looked up by its own name.
        for (String name : new String[] { "remoteCF1", "remoteCF2" }) {
            ConnectionFactoryConfig config = new ConnectionFactoryConfig(name);
            config.setServerName("127.0.0.1");
            create(config);
            assertNotNull(name, JMSServerChannelManager.getInstance().getConnectionFactory(name));
        }
    }

    @Test(timeout = 60000)
    public void routingConnectorIsSkippedAndTheBrokerRuns() throws Exception {
        assertEquals("Running", mbs.getAttribute(MQServerMBean.OBJECT_NAME, "StateString"));
        assertEquals("Running", mbs.getAttribute(RoutingManagerMBean.OBJECT_NAME, "StateString"));
        // The connector read from the file is registered and can be found by name, but it reports
        // Stopped while the server and the routing manager both report Running.
        ObjectName file = (ObjectName) mbs.invoke(RoutingManagerMBean.OBJECT_NAME, "queryRouteName",
                new Object[] { "toRouter2" }, new String[] { String.class.getName() });
        assertEquals("Stopped", mbs.getAttribute(file, "StateString"));
        // A connector created at run time, here with port 1, is also Stopped. Removing it by name
        // must unregister its MBean.
        ObjectName made = (ObjectName) mbs.invoke(RoutingManagerMBean.OBJECT_NAME, "createRoutingConnector",
                new Object[] { new RoutingConnectorConfig("toRouter3", "127.0.0.1", 1) },
                new String[] { RoutingConnectorConfig.class.getName() });
        assertEquals("Stopped", mbs.getAttribute(made, "StateString"));
        mbs.invoke(RoutingManagerMBean.OBJECT_NAME, "removeRoutingConnector", new Object[] { "toRouter3" },
                new String[] { String.class.getName() });
        assertFalse(mbs.isRegistered(made));
        // After the connector add and remove, the server and the cluster manager must both still
        // be Running.
        assertEquals("Running", mbs.getAttribute(MQServerMBean.OBJECT_NAME, "StateString"));
        assertEquals("Running", mbs.getAttribute(ClusterManagerMBean.OBJECT_NAME, "StateString"));
        LocalQueueConfig clustered = new LocalQueueConfig("clusteredQueue");
        clustered.setClustered(true);
        create(clustered);
        // Once a clustered queue exists the cluster manager lists exactly one member, and that
        // queue still takes and delivers a message.
        assertEquals(1, MQServer.getInstance().getClusterManager().getClusterMember().size());
        roundTrip("clusteredQueue");
    }

    @Test(timeout = 60000)
    public void messageToAnotherRouterWaitsOnItsForwardQueue() throws Exception {
        // The queue@router form addresses another router. The message stays on router2's forward
        // queue, and the count of 1 assumes no other test sends to router2.
        send("testQueue@router2", "away");
        assertEquals(1, MQServer.getInstance().getRoutingManager().getForwardQueue("router2").getMessageCount());
    }

    @Test(timeout = 60000)
    public void aRedirectMapAndAProcesserEachMoveAMessage() throws Exception {
        // The map sends inbox addressed to router9 to the local testQueue, so a send to
        // inbox@router9 is delivered here.
        mbs.invoke(RedirectMapManagerMBean.OBJECT_NAME, "addRedirectMap", new Object[] { "router9", "inbox", "testQueue" },
                new String[] { String.class.getName(), String.class.getName(), String.class.getName() });
        send("inbox@router9", "redirected");
        assertEquals("redirected", receive("testQueue"));
        // At this point the only map is the one for router9.
        assertEquals(1, ((Collection<?>) mbs.getAttribute(RedirectMapManagerMBean.OBJECT_NAME, "RedirectMaps")).size());

        // A message for router5 waits on its forward queue; a processer on that queue hands it on
        // through a redirect map of router5.
        send("orders@router5", "processed");
        // The map is added only after the message already waits on the forward queue, so the
        // processer can apply it but the send could not.
        mbs.invoke(RedirectMapManagerMBean.OBJECT_NAME, "addRedirectMap", new Object[] { "router5", "orders", "testQueue" },
                new String[] { String.class.getName(), String.class.getName(), String.class.getName() });
        // The processer is given router5's forward queue by its system queue name, together with
        // the redirect kind.
        mbs.invoke(ProcesserManagerMBean.OBJECT_NAME, "addProcesser", new Object[] { "p5", "redirect", "SYSTEM.FORWARD.router5" },
                new String[] { String.class.getName(), String.class.getName(), String.class.getName() });
        mbs.invoke(ProcesserManagerMBean.OBJECT_NAME, "startProcesser", new Object[] { "p5" }, new String[] { String.class.getName() });
        assertEquals("processed", receive("testQueue"));
        // Stopping and starting again must leave p5 registered as the one and only processer.
        mbs.invoke(ProcesserManagerMBean.OBJECT_NAME, "stopProcesser", new Object[] { "p5" }, new String[] { String.class.getName() });
        mbs.invoke(ProcesserManagerMBean.OBJECT_NAME, "startProcesser", new Object[] { "p5" }, new String[] { String.class.getName() });
        assertEquals(1, ((List<?>) mbs.getAttribute(ProcesserManagerMBean.OBJECT_NAME, "Processers")).size());
        // Everything added is removed again, and a map count of zero confirms that the shared
        // broker is left without maps.
        mbs.invoke(ProcesserManagerMBean.OBJECT_NAME, "removeProcesser", new Object[] { "p5" }, new String[] { String.class.getName() });
        mbs.invoke(RedirectMapManagerMBean.OBJECT_NAME, "removeRedirctMap", new Object[] { "router5" }, new String[] { String.class.getName() });
        mbs.invoke(RedirectMapManagerMBean.OBJECT_NAME, "removeRedirctMap", new Object[] { "router9" }, new String[] { String.class.getName() });
        assertEquals(0, ((Collection<?>) mbs.getAttribute(RedirectMapManagerMBean.OBJECT_NAME, "RedirectMaps")).size());
    }

    @Test(timeout = 120000)
    public void eachQueueKindCreatedThroughResourceManagerTakesAndGivesBackAMessage() throws Exception {
        // The template's own MBean creates a queue from a LocalQueueConfig, passed under its
        // declared type QueueConfig.
        ObjectName template = create(new TemplateQueueConfig("SYSTEM.Queue.Template.t9"));
        mbs.invoke(template, "createQueue", new Object[] { new LocalQueueConfig("fromTemplate") },
                new String[] { QueueConfig.class.getName() });
        roundTrip("fromTemplate");
        // JMX matches signatures by type name, so the primitive boolean parameter must be given as
        // "boolean", not as the Boolean class name.
        mbs.invoke(DynamicQueueManagerMBean.OBJECT_NAME, "createQueueByTemplate",
                new Object[] { "byTemplate", "byTemplate", "SYSTEM.Queue.Template.t9", false, "made from t9" },
                new String[] { String.class.getName(), String.class.getName(), String.class.getName(), "boolean", String.class.getName() });
        roundTrip("byTemplate");
        create(new DynamicQueueConfig("dynamicQueue"));
        roundTrip("dynamicQueue");
        create(new DeadLetterQueueConfig("SYSTEM.Queue.DeadLetter.dl9"));
        roundTrip("SYSTEM.Queue.DeadLetter.dl9");
        // The remote queue's config names router8, testQueue and link8, yet roundTrip sends to
        // remoteQueue and reads back from remoteQueue itself.
        create(new RemoteQueueConfig("remoteQueue", "router8", "testQueue", "link8", DestType.Queue));
        roundTrip("remoteQueue");

        // A durable subscriber made over JMX is fed once it is a dispatch target of its topic.
        DurableSubscriberConfig sub = new DurableSubscriberConfig(DurableSubscriberConfig.makeSubscriptionName("durable9", "client9"));
        sub.setClientID("client9");
        sub.setDurableName("durable9");
        sub.setTopicPattern("testTopic");
        create(sub);
        // getResource looks up the topic's ObjectName by name so that addDispatchTarget can be
        // invoked on it.
        ObjectName topic = (ObjectName) mbs.invoke(ResourceManagerMBean.OBJECT_NAME, "getResource", new Object[] { "testTopic" },
                new String[] { String.class.getName() });
        mbs.invoke(topic, "addDispatchTarget",
                new Object[] { sub.getName(), "Queue" }, new String[] { String.class.getName(), String.class.getName() });
        // The publishing connection is closed before any subscriber connects, so the message must
        // be held for the subscription while no consumer is active.
        Connection conn = cf.createConnection("carol", "secret");
        try {
            Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            s.createProducer(s.createTopic("testTopic")).send(s.createTextMessage("published"));
        } finally {
            conn.close();
        }
        conn = cf.createConnection("carol", "secret");
        try {
            // JMS identifies a durable subscription by client ID plus durable name. Both equal the
            // values in the JMX config, so createDurableSubscriber attaches to that subscription.
            conn.setClientID("client9");
            conn.start();
            Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = s.createDurableSubscriber(s.createTopic("testTopic"), "durable9");
            TextMessage got = (TextMessage) consumer.receive(5000);
            assertNotNull(got);
            assertEquals("published", got.getText());
        } finally {
            conn.close();
        }
    }

    @Test(timeout = 60000)
    public void securedRoutingStreamsGiveBackWhatWasWritten() throws Exception {
        // Both ciphers use the same key and IV, so decryption reverses encryption. The 8-byte IV
        // matches Blowfish's 8-byte block.
        SecretKeySpec key = new SecretKeySpec(new byte[16], "Blowfish");
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        Cipher enc = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
        enc.init(Cipher.ENCRYPT_MODE, key, iv);
        Cipher dec = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
        dec.init(Cipher.DECRYPT_MODE, key, iv);
        // 3000 bytes is exactly 375 blocks, so PKCS5 adds one whole block of padding. Casting i to
        // byte makes the values repeat through 256 patterns.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        DataByteArrayOutputStream out = new DataByteArrayOutputStream();
        CipherDataByteArrayOutputStream cout = new CipherDataByteArrayOutputStream(out, enc);
        cout.write(data);
        // Closing comes before toByteArray because, with padding, the last block can only be
        // produced once encryption is finished.
        cout.close();
        byte[] read = new byte[data.length];
        // readFully fills exactly data.length bytes, so only the original 3000 bytes are compared.
        new CipherDataByteArrayInputStream(new DataByteArrayInputStream(out.toByteArray()), dec).readFully(read);
        assertArrayEquals(data, read);
    }
}
