/*
 * Drives the queue engine inside the broker started once for the class, calling local queues and
 * topics directly rather than through JMS. It covers priority order, the invisibility of
 * uncommitted puts, rollback with redelivery, expiry into the default dead-letter queue, and topic
 * fan-out to two temporary subscribers and one durable subscription. Each message carries an "n"
 * property that the tests use to tell messages apart.
 */
package com.fensalor.mq.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.mq.message.DeathType;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.message.WireMessageUtils;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.topic.DurableSubscription;
import com.fensalor.mq.topic.TopicBroker;
import com.fensalor.mq.topic.TopicManager;
import com.fensalor.mq.transaction.TransactionId;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;
import com.fensalor.util.Uuid;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The queue engine in the broker started through the launcher, on a copy of home/ with a queue that
 * checks expiry every second and dead-letters what expires.
 */
public class LocalQueueTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startBroker() throws Exception {
        Path home = TestBroker.copyHome(tmp, "home");
        Path resources = home.resolve("config/mq_resource.xml");
        // Adds expiryQueue before the "<topic>" text in the resources file, with an expiry check
        // interval of 1 and dead-lettering of expired messages.
        Files.write(resources, new String(Files.readAllBytes(resources), "UTF-8").replace("<topic>",
                "<queue-local expiry-check-interval=\"1\" dead-letter-policy=\"expired=true\">"
                + "<name>expiryQueue</name></queue-local>\n    <topic>").getBytes("UTF-8"));
        TestBroker.start(home);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        J2EEServer.stop();
    }

    private static LocalQueue queue(String name) {
        return (LocalQueue) MQServer.getInstance().getLocalQueueManager().getMessageQueue(name);
    }

    /**
     * Stores n as a custom property so a message can be identified after delivery.
     */
    private static WireMessage message(int n, int priority, long ttl) throws Exception {
        WireMessage msg = WireMessageUtils.createWireMessage("m" + n, true, priority, ttl);
        msg.setCustomizedProperty("n", n);
        return msg;
    }

    private static int n(WireMessage msg) {
        return (Integer) msg.getCustomizedProperty("n");
    }

    /**
     * Puts every message in a single transaction and commits it.
     */
    private static void put(MessageQueue q, WireMessage... msgs) throws Exception {
        TransactionId tx = q.createTransaction();
        for (WireMessage msg : msgs) {
            q.putMessage(tx, msg);
        }
        q.commit(tx);
    }

    @Test(timeout = 30000)
    public void priorityOrderRollbackAndRedelivery() throws Exception {
        LocalQueue q = queue("testQueue");
        TransactionId put = q.createTransaction();
        // Priorities 1, 9 and 4, so the expected delivery order is n = 2, 3, 1.
        q.putMessage(put, message(1, 1, 0));
        q.putMessage(put, message(2, 9, 0));
        q.putMessage(put, message(3, 4, 0));
        // A separate transaction sees nothing before the commit.
        assertNull(q.getMessageNoWait(q.createTransaction()));
        q.commit(put);

        TransactionId tx = q.createTransaction();
        assertEquals(2, n(q.getMessageNoWait(tx)));
        assertEquals(3, n(q.getMessageNoWait(tx)));
        // The rollback returns both messages to the queue; they come back first, marked
        // redelivered, with a delivery count of 1.
        q.rollback(tx);

        tx = q.createTransaction();
        WireMessage first = q.getMessageNoWait(tx);
        assertEquals(2, n(first));
        assertTrue(first.isRedelivered());
        assertEquals(1, first.getDeliveryCount());
        assertEquals(3, n(q.getMessageNoWait(tx)));
        assertEquals(1, n(q.getMessageNoWait(tx)));
        assertNull(q.getMessageNoWait(tx));
        q.commit(tx);
        // After the commit, nothing is left in the queue.
        assertEquals(0, q.getMessageCount());
    }

    @Test(timeout = 30000)
    public void expiredMessageGoesToTheDeadLetterQueue() throws Exception {
        LocalQueue q = queue("expiryQueue");
        LocalQueue dlq = MQServer.getInstance().getDefaultDeadLetterQueue();
        put(q, message(7, 4, 300));
        // Waits until the expiry check has taken the message out; the test timeout bounds the
        // wait.
        while (q.getMessageCount() > 0) {
            Thread.sleep(100);
        }
        WireMessage dead = null;
        // Scans the whole dead-letter queue because it may hold other entries; the last message
        // with n = 7 is kept.
        for (Iterator<MessageHandle> it = dlq.getMessages(); it.hasNext();) {
            WireMessage msg = dlq.fetchMessage(it.next(), null);
            if (msg != null && n(msg) == 7) {
                dead = msg;
            }
        }
        assertEquals(DeathType.TIME_OUT, dead.getDeathType());
        assertEquals("expiryQueue", dead.getDeadLetterSource());
    }

    @Test(timeout = 30000)
    public void topicReachesTwoSubscribersAndADurableSubscription() throws Exception {
        MQServer server = MQServer.getInstance();
        TopicManager tm = server.getTopicManager();
        TopicBroker topic = tm.getTopicBroker("testTopic");
        // Two temporary subscriber queues, each with a fresh uuid.
        LocalQueue s1 = server.getTemporaryQueueManager().CreateTemporarySubscriber(Uuid.create());
        LocalQueue s2 = server.getTemporaryQueueManager().CreateTemporarySubscriber(Uuid.create());
        topic.addSubscriber(s1);
        topic.addSubscriber(s2);
        // A durable subscription "d1" for client "c1" on testTopic becomes the third receiver.
        DurableSubscription durable = tm.subscribe("d1", "c1", null, Collections.singletonList(topic), "testTopic", null);

        TransactionId tx = topic.createTransaction(null);
        topic.putMessage(tx, message(5, 4, 0));
        // One commit must deliver the message to all three queues.
        topic.commit(tx, true);

        for (LocalQueue sub : new LocalQueue[] { s1, s2, durable.getDurableQueue() }) {
            // Waits up to 10 seconds for each queue to become readable.
            assertTrue(sub.waitReadable(10000));
            TransactionId get = sub.createTransaction();
            assertEquals(5, n(sub.getMessageNoWait(get)));
            sub.commit(get);
        }
        // Detaches both subscribers and drops the durable subscription so none remain after the
        // test.
        topic.removeSubscriber(s1);
        topic.removeSubscriber(s2);
        tm.unsubscribe("d1", "c1");
    }
}
