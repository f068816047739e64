/*
 * Starts one broker whose copied home has its config files rewritten first: a module with the
 * nested Activator, a client event policy sending to eventQueue, a DBM record store inside the
 * home, and two added queues. The tests then check that the module ran at startup, that a client
 * connecting and disconnecting produces events while the monitor is on, and that a record-enabled
 * queue keeps 200 sends and keeps a repeated put once. A last test checks that re-adding a BDB
 * record store provider leaves its directory contents in place. All config must be written before
 * TestBroker.start, because the broker is started only once for the class.
 */
package com.fensalor.mq.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.jms.client.ConnectionFactoryImpl;
import com.fensalor.mq.config.record.BDBRecordStoreConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.message.WireMessageUtils;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.record.RecordStoreManager;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MQServerMBean;
import com.fensalor.mq.transaction.TransactionId;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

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

    /**
     * Set in startBroker to the started broker's loopback port; every JMS connection in the tests
     * is made from it.
     */
    private static ConnectionFactoryImpl cf;

    /** The test module's activator. */
    public static class Activator implements MQModuleActivator {
        /**
         * Volatile so that a write made on the broker's startup thread is seen by the test thread.
         */
        static volatile boolean started;

        public void startup() {
            started = true;
        }

        public void shutdown() {
        }
    }

    private static void write(Path file, String text) throws Exception {
        // Prepends the XML declaration to the given body and overwrites the file.
        Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).getBytes());
    }

    @BeforeClass
    public static void startBroker() throws Exception {
        // The extra entry gives the copied home the test/secret credentials used by every
        // connection.
        Path home = TestBroker.copyHome(tmp, "home", "user.test=secret");
        Path config = home.resolve("config");
        // The activator is named as this nested class, so the broker instantiates it and calls
        // startup().
        write(config.resolve("mq_modules.xml"), "<modules><module id=\"test.module\" name=\"Test\"><activator>"
                + Activator.class.getName() + "</activator></module></modules>");
        // The policy is named "clients", the name the event test sets on the server, and it
        // targets eventQueue, which is added to the resources below.
        write(config.resolve("mq_event_policy.xml"), "<mq-event-policy-config><event-client><name>clients</name>"
                + "<eventDestination>eventQueue</eventDestination></event-client></mq-event-policy-config>");
        // The DBM store directory lies inside the copied home, so it is removed together with the
        // temporary folder.
        write(config.resolve("mq_record_store.xml"), "<mq-record-store-config><record-dbm><storeDir>"
                + home.resolve("store/record/dbm") + "</storeDir></record-dbm></mq-record-store-config>");
        Path resources = config.resolve("mq_resource.xml");
        // Inserts eventQueue and the record-enabled recQueue right after the opening tag, keeping
        // the queues already in the file.
        Files.write(resources, new String(Files.readAllBytes(resources)).replace("<mq-resource-config>",
                "<mq-resource-config><queue-local><name>eventQueue</name></queue-local>"
                        + "<queue-local record-use=\"true\" record-store=\"DBM\"><name>recQueue</name></queue-local>")
                .getBytes());
        // Started only after every config file above has been written.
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
            // The policy name is set before the monitor starts; the listener's own connection is
            // already open, so only the connection below produces events.
            mbs.setAttribute(MQServerMBean.OBJECT_NAME, new Attribute("ClientEventPolicyName", "clients"));
            mbs.invoke(MQServerMBean.OBJECT_NAME, "startClientEventMonitor", null, null);
            // Opening and closing one connection should yield a connect event and then a
            // disconnect event, each awaited for up to 5 seconds.
            cf.createConnection("test", "secret").close();
            assertNotNull("connect event", events.receive(5000));
            assertNotNull("disconnect event", events.receive(5000));
            mbs.invoke(MQServerMBean.OBJECT_NAME, "stopClientEventMonitor", null, null);
        } finally {
            listener.close();
        }
    }

    @Test(timeout = 60000)
    public void queueWithRecordsOnKeepsEveryMessageAndDropsADuplicate() throws Exception {
        MBeanServer mbs = MQServer.getInstance().getMBeanServer();
        // Gets the queue's ObjectName in process from ResourceManager.
        ObjectName recQueue = ResourceManager.getInstance().getResource(ResourceType.Queue, "recQueue").getObjectName();
        // Stopped and started over JMX, the queue keeps its records open.
        mbs.invoke(recQueue, "stop", null, null);
        mbs.invoke(recQueue, "start", null, null);
        Connection conn = cf.createConnection("test", "secret");
        try {
            conn.start();
            Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = s.createProducer(s.createQueue("recQueue"));
            // Many in one millisecond: each has its own record.
            for (int i = 0; i < 200; i++)
                producer.send(s.createTextMessage("m" + i));
            MessageConsumer consumer = s.createConsumer(s.createQueue("recQueue"));
            // All 200 must come back, so none of the records collided.
            for (int i = 0; i < 200; i++)
                assertNotNull("message " + i, consumer.receive(5000));
            // The same message put twice is kept once.
            LocalQueue queue = (LocalQueue) MQServer.getInstance().getLocalQueueManager().getMessageQueue("recQueue");
            // One WireMessage object is put in two separate committed transactions; only one copy
            // must reach the consumer.
            WireMessage twice = WireMessageUtils.createWireMessage("twice", true, 4, 0);
            for (int i = 0; i < 2; i++) {
                TransactionId tx = queue.createTransaction();
                queue.putMessage(tx, twice);
                queue.commit(tx);
            }
            assertNotNull(consumer.receive(5000));
            assertNull(consumer.receiveNoWait());
        } finally {
            conn.close();
        }
        // 201 records: the 200 distinct sends plus the repeated message counted once.
        assertEquals(201, mbs.getAttribute(recQueue, "RecordsCount"));
    }

    @Test(timeout = 60000)
    public void replacingARecordStoreProviderKeepsItsStore() throws Exception {
        RecordStoreManager rsm = RecordStoreManager.getInstance();
        BDBRecordStoreConfig bdb = new BDBRecordStoreConfig();
        // Gives the BDB provider a fresh directory of its own in the temporary folder.
        bdb.setStoreDir(tmp.newFolder("bdb").getPath());
        rsm.addRecordStoreProvider(bdb);
        File kept = new File(bdb.getStoreDir(), "kept");
        // A marker file is created after the first add; it must survive the second add of the same
        // config.
        assertTrue(kept.createNewFile());
        rsm.addRecordStoreProvider(bdb);
        assertTrue(kept.exists());
        // Removes the provider by name so it does not stay registered for other tests.
        rsm.removeRecordStoreProvider("BDB");
    }
}
