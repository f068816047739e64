/*
 * Starts the broker in-process on copies of home/ whose resource file gains local queues bound to
 * chosen store providers. It puts and takes messages directly through LocalQueue transactions and
 * restarts to see what survives. The jdbc tests use PostgreSQL at the fixed URL and are skipped
 * through Assume when it cannot be reached. The lock test runs the first broker as a child process
 * and the second in this JVM. After each test, clear stops the broker and removes the datasource
 * and lock properties that tests set.
 */
package com.fensalor.mq.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.message.WireMessageUtils;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MQServerMBean;
import com.fensalor.mq.transaction.TransactionId;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import javax.management.MBeanServer;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each store provider of mq_store.xml as a queue's store in the broker started through the launcher:
 * a persistent message put before a restart is taken after it; the store manager's MBean operations;
 * the jdbc start lock on PostgreSQL (these skip when PostgreSQL does not answer on loopback).
 */
public class StoreTest {
    /**
     * The same URL and credentials serve both the test's own JDBC checks and the broker's
     * datasource through system properties.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/fensalor";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() throws Exception {
        J2EEServer.stop();
        System.clearProperty(J2EEServer.DATASOURCE_PROPERTY);
        System.clearProperty(J2EEServer.LOCK_PROPERTY);
    }

    @Test(timeout = 180000)
    public void persistentMessagesOutliveRestartAndProvidersAreManaged() throws Exception {
        // The arguments after the folder name are pairs of queue name and store provider name.
        Path home = home("home", "memoryQ", "default-temp-store-provider", "dbmQ", "default-store-provider",
                "berkeleyQ", "berkeley-store-provider");
        start(home);
        // memoryQ is emptied here, so after the restart it must still have nothing.
        put("memoryQ", "m");
        assertEquals("m", take("memoryQ"));
        put("dbmQ", "d");
        put("berkeleyQ", "b");
        MBeanServer mbs = MQServer.getInstance().getMBeanServer();
        StoreProviderConfig cfg = new StoreProviderConfig("extra", null, StoreProviderType.Memory, "made over JMX");
        mbs.invoke(MQStoreManagerMBean.OBJECT_NAME, "createStoreProvider", new Object[] { cfg },
                new String[] { StoreProviderConfig.class.getName() });
        StoreProviderConfig seen = (StoreProviderConfig) mbs.invoke(MQStoreManagerMBean.OBJECT_NAME,
                "viewMQStoreProvider", new Object[] { "extra" }, new String[] { String.class.getName() });
        assertEquals("made over JMX", seen.getDescription());
        mbs.invoke(MQStoreManagerMBean.OBJECT_NAME, "removeStoreProvider", new Object[] { "extra" },
                new String[] { String.class.getName() });
        // After removal, a direct lookup on the store manager also returns null for the name.
        assertNull(MQStoreManager.getInstance().viewMQStoreProvider("extra"));
        // Stopping and starting on the same home must leave the committed messages on dbmQ and
        // berkeleyQ.
        J2EEServer.stop();
        start(home);
        assertEquals("d", take("dbmQ"));
        assertEquals("b", take("berkeleyQ"));
        assertNull(take("memoryQ"));
    }

    @Test
    public void emptyStoreConfigKeepsAddedTypesThroughWriteAndRead() throws Exception {
        MQStoreConfig cfg = new MQStoreConfig();
        cfg.addProviderType("Memory", "com.fensalor.mq.store.memory.MemoryStoreProvider");
        File file = tmp.newFile("mq_store.xml");
        // Try-with-resources closes the writer, so the file is complete before it is parsed back
        // and its mapping compared.
        try (XmlWriter writer = new XmlWriter(new FileWriter(file))) {
            cfg.writeXml(writer);
        }
        assertEquals(cfg.getMapping(), new MQStoreConfig(file).getMapping());
    }

    @Test(timeout = 180000)
    public void jdbcStoreOutlivesRestart() throws Exception {
        try (Connection c = database()) {
            // Dropping the queue table and MQSEQ gives the broker a fresh start. Opening this
            // connection first also skips the test before any broker starts if PostgreSQL is away.
            c.createStatement().execute("DROP TABLE IF EXISTS Q_jdbcQ_router1, MQSEQ");
        }
        Path home = home("home", "jdbcQ", "jdbc-store-provider");
        // Only the datasource name is set here; start adds the URL, user and password.
        System.setProperty(J2EEServer.DATASOURCE_PROPERTY, "jdbc/fensalor");
        start(home);
        // A fresh UUID ensures that the text taken after the restart can only be this message.
        String text = UUID.randomUUID().toString();
        put("jdbcQ", text);
        J2EEServer.stop();
        start(home);
        assertEquals(text, take("jdbcQ"));
        // After the committed take, the queue's table must hold no rows.
        try (Connection c = database()) {
            ResultSet rows = c.createStatement().executeQuery("SELECT count(*) FROM Q_jdbcQ_router1");
            rows.next();
            assertEquals(0, rows.getInt(1));
        }
    }

    @Test(timeout = 240000)
    public void jdbcLockKeepsSecondBrokerWaitingUntilFirstStops() throws Exception {
        // Opening and closing a connection skips the test before any child process is started when
        // PostgreSQL cannot be reached.
        database().close();
        Process broker = TestBroker.startChild(home("first"), TestBroker.freePort(),
                "-D" + J2EEServer.DATASOURCE_PROPERTY + "=jdbc/fensalor", "-D" + J2EEServer.DATASOURCE_PROPERTY + ".url=" + URL,
                "-D" + J2EEServer.DATASOURCE_PROPERTY + ".user=fensalor",
                "-D" + J2EEServer.DATASOURCE_PROPERTY + ".password=fensalor",
                "-D" + J2EEServer.LOCK_PROPERTY + "=dbscript/postgresql-lock.properties");
        try {
            // Polls pg_locks every 200 ms until a granted advisory lock shows up, which is read as
            // the first broker holding its start lock. If the child exits first, the assertion
            // fails instead of polling until the timeout.
            try (Connection c = database();
                    PreparedStatement held = c.prepareStatement("SELECT 1 FROM pg_locks WHERE locktype = ? AND granted")) {
                held.setString(1, "advisory");
                while (!held.executeQuery().next()) {
                    assertTrue("first broker ended", broker.isAlive());
                    Thread.sleep(200);
                }
            }
            Path home2 = home("second");
            // The second broker in this JVM gets the same datasource and lock settings as the
            // child.
            System.setProperty(J2EEServer.DATASOURCE_PROPERTY, "jdbc/fensalor");
            System.setProperty(J2EEServer.LOCK_PROPERTY, "dbscript/postgresql-lock.properties");
            // A one-element array carries the exception out of the lambda, because captured locals
            // must be effectively final.
            Exception[] failed = new Exception[1];
            Thread second = new Thread(() -> {
                try {
                    start(home2);
                } catch (Exception e) {
                    failed[0] = e;
                }
            });
            second.start();
            // After five seconds the start must still be running, that is, waiting for the lock.
            second.join(5000);
            assertTrue("second broker started while the first held the lock", second.isAlive());
            // waitFor makes sure the child is gone. PostgreSQL releases a session's advisory locks
            // when that session ends.
            broker.destroy();
            broker.waitFor();
            // Gives the second start up to 120 seconds, then rethrows any exception it raised.
            second.join(120000);
            if (failed[0] != null)
                throw failed[0];
            assertEquals("Running", MQServer.getInstance().getMBeanServer()
                    .getAttribute(MQServerMBean.OBJECT_NAME, "StateString"));
        } finally {
            // The finally block makes sure the child never outlives a failing test.
            broker.destroyForcibly();
        }
    }

    private static Connection database() throws Exception {
        // The three-second login timeout makes an absent server skip quickly rather than hang.
        DriverManager.setLoginTimeout(3);
        try {
            return DriverManager.getConnection(URL, "fensalor", "fensalor");
        } catch (Exception e) {
            // assumeNoException throws on a non-null exception, so the rethrow after it only
            // satisfies Java's rule that the catch end without falling through.
            Assume.assumeNoException("PostgreSQL does not answer on loopback", e);
            throw e;
        }
    }

    private static void start(Path home) throws Exception {
        // These are set on every start, so both the in-process brokers and the datasource see the
        // same connection settings.
        System.setProperty(J2EEServer.DATASOURCE_PROPERTY + ".url", URL);
        System.setProperty(J2EEServer.DATASOURCE_PROPERTY + ".user", "fensalor");
        System.setProperty(J2EEServer.DATASOURCE_PROPERTY + ".password", "fensalor");
        TestBroker.start(home);
    }

    /** A copy of home/ whose mq_resource.xml has the local queues given, each with its store provider. */
    private Path home(String name, String... queues) throws Exception {
        Path home = TestBroker.copyHome(tmp, name);
        Path resources = home.resolve("config/mq_resource.xml");
        StringBuilder xml = new StringBuilder();
        // Arguments are read in pairs. For example, jdbcQ with jdbc-store-provider yields one
        // queue-local element naming that provider; an odd count would index past the end.
        for (int i = 0; i < queues.length; i += 2)
            xml.append("<queue-local store-provider=\"").append(queues[i + 1]).append("\"><name>")
                    .append(queues[i]).append("</name></queue-local>\n");
        // The queues are inserted just before the closing root tag, so they follow the entries
        // already in the copied file.
        Files.write(resources, new String(Files.readAllBytes(resources), "UTF-8")
                .replace("</mq-resource-config>", xml + "</mq-resource-config>").getBytes("UTF-8"));
        return home;
    }

    private static LocalQueue queue(String name) {
        return (LocalQueue) MQServer.getInstance().getLocalQueueManager().getMessageQueue(name);
    }

    private static void put(String queue, String text) throws Exception {
        LocalQueue q = queue(queue);
        // Put and take each run in their own transaction and commit it before returning.
        TransactionId tx = q.createTransaction(null);
        q.putMessage(tx, WireMessageUtils.createWireMessage(text, true, 4, 0));
        q.commit(tx, true);
    }

    private static String take(String queue) throws Exception {
        LocalQueue q = queue(queue);
        TransactionId tx = q.createTransaction(null);
        // getMessageNoWait gives null on an empty queue, and take passes that null through.
        WireMessage msg = q.getMessageNoWait(tx, null);
        q.commit(tx, true);
        return msg == null ? null : WireMessageUtils.parseContentAsString(msg, "UTF-8");
    }
}
