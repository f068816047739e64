package com.fensalor.mq.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.jms.client.ConnectionFactoryImpl;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MQServerMBean;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.management.Attribute;
import javax.management.MBeanServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A broker started in-process on a copy of home/ with a test module in mq_modules.xml, a client
 * event policy and a queue whose records are on (DBM record store).
 */
public class ModulesEventsRecordsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ConnectionFactoryImpl cf;

    /** The test module's activator. */
    public static class Activator implements MQModuleActivator {
        static volatile boolean started;

        public void startup() {
            started = true;
        }

        public void shutdown() {
        }
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).getBytes());
    }

    @BeforeClass
    public static void startBroker() throws Exception {
        Path home = TestBroker.copyHome(tmp, "home", "user.test=secret");
        Path config = home.resolve("config");
        write(config.resolve("mq_modules.xml"), "<modules><module id=\"test.module\" name=\"Test\"><activator>"
                + Activator.class.getName() + "</activator></module></modules>");
        write(config.resolve("mq_event_policy.xml"), "<mq-event-policy-config><event-client><name>clients</name>"
                + "<eventDestination>eventQueue</eventDestination></event-client></mq-event-policy-config>");
        write(config.resolve("mq_record_store.xml"), "<mq-record-store-config><record-dbm><storeDir>"
                + home.resolve("store/record/dbm") + "</storeDir></record-dbm></mq-record-store-config>");
        Path resources = config.resolve("mq_resource.xml");
        Files.write(resources, new String(Files.readAllBytes(resources)).replace("<mq-resource-config>",
                "<mq-resource-config><queue-local><name>eventQueue</name></queue-local>"
                        + "<queue-local record-use=\"true\" record-store=\"DBM\"><name>recQueue</name></queue-local>")
                .getBytes());
        cf = new ConnectionFactoryImpl("127.0.0.1", TestBroker.start(home));
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        J2EEServer.stop();
    }

    @Test
    public void moduleActivatorRanAtStartup() {
        assertTrue(Activator.started);
    }

    @Test(timeout = 60000)
    public void connectAndDisconnectPutEventsOnTheEventQueue() throws Exception {
        MBeanServer mbs = MQServer.getInstance().getMBeanServer();
        Connection listener = cf.createConnection("test", "secret");
        try {
            listener.start();
            Session s = listener.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer events = s.createConsumer(s.createQueue("eventQueue"));
            mbs.setAttribute(MQServerMBean.OBJECT_NAME, new Attribute("ClientEventPolicyName", "clients"));
            mbs.invoke(MQServerMBean.OBJECT_NAME, "startClientEventMonitor", null, null);
            cf.createConnection("test", "secret").close();
            assertNotNull("connect event", events.receive(5000));
            assertNotNull("disconnect event", events.receive(5000));
            mbs.invoke(MQServerMBean.OBJECT_NAME, "stopClientEventMonitor", null, null);
        } finally {
            listener.close();
        }
    }

    @Test(timeout = 60000)
    public void queueWithRecordsOnKeepsARecordOfAMessage() throws Exception {
        Connection conn = cf.createConnection("test", "secret");
        try {
            Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            s.createProducer(s.createQueue("recQueue")).send(s.createTextMessage("kept"));
        } finally {
            conn.close();
        }
        assertEquals(1, MQServer.getInstance().getMBeanServer().getAttribute(
                ResourceManager.getInstance().getResource(ResourceType.Queue, "recQueue").getObjectName(), "RecordsCount"));
    }
}
