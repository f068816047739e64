/*
 * Starts one in-process broker for the whole class, after adding to its copied mq_resource.xml a
 * connection factory bound at jms/adapterCF and a local queue named mdbQueue, then looks that
 * factory up in JNDI. One test sends through the factory both outside and inside a JTA transaction
 * taken from Config. The other activates a message endpoint on mdbQueue through
 * EndpointActivationExample and checks that a message sent through the factory reaches it. Both
 * tests share the static factory, and stopBroker stops the server after the last one.
 */
package com.fensalor.jms.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fensalor.jms.adapter.example.EndpointActivationExample;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The resource adapter against a broker started in-process: a connection-factory resource of
 * mq_resource.xml bound in JNDI, and a message-driven endpoint activated on the ":jms" provider.
 */
public class ResourceAdapterTest {
    /**
     * A class rule, so the folder is created before startBroker runs and deleted only after
     * stopBroker, outliving the broker that uses it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in startBroker from the JNDI lookup and shared by both tests.
     */
    private static ConnectionFactory cf;

    @BeforeClass
    public static void startBroker() throws Exception {
        Path home = TestBroker.copyHome(tmp, "home");
        Path resources = home.resolve("config/mq_resource.xml");
        // The new elements are spliced in just before the closing root tag so they sit inside the
        // root element; if that exact tag is absent, replace changes nothing and the jms/adapterCF
        // entry is never added.
        String xml = new String(Files.readAllBytes(resources), "UTF-8").replace("</mq-resource-config>",
                "<connection-factory><name>adapterCF</name><jndi-name>jms/adapterCF</jndi-name></connection-factory>\n"
                + "<queue-local><name>mdbQueue</name></queue-local>\n</mq-resource-config>");
        // Written before the broker starts, so the added entries are already in the file when
        // TestBroker.start runs.
        Files.write(resources, xml.getBytes("UTF-8"));
        TestBroker.start(home);
        // The lookup name is the jndi-name given in the inserted connection-factory element.
        cf = (ConnectionFactory) new InitialContext().lookup("jms/adapterCF");
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        J2EEServer.stop();
    }

    /**
     * Turns a null from a timed receive into a clear "no message" failure instead of a
     * NullPointerException from the cast.
     */
    private static String text(Message m) throws JMSException {
        assertNotNull("no message", m);
        return ((TextMessage) m).getText();
    }

    @Test(timeout = 60000)
    public void sendThroughJndiFactoryPlainAndInJtaTransaction() throws Exception {
        // Closed in the finally block, so a failed assertion still closes it before the next test.
        Connection conn = cf.createConnection();
        try {
            conn.start();
            Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("testQueue");
            MessageConsumer consumer = session.createConsumer(queue);
            session.createProducer(queue).send(session.createTextMessage("plain"));
            assertEquals("plain", text(consumer.receive(5000)));

            TransactionManager tm = Config.getTransactionManager();
            tm.begin();
            // Created after tm.begin; the test expects a session opened inside the JTA transaction
            // to send as part of it.
            Session xa = conn.createSession(true, Session.SESSION_TRANSACTED);
            xa.createProducer(queue).send(xa.createTextMessage("in tx"));
            xa.close();
            // A null after waiting 300 ms shows the send is not visible before commit.
            assertNull(consumer.receive(300));
            tm.commit();
            assertEquals("in tx", text(consumer.receive(5000)));
        } finally {
            conn.close();
        }
    }

    @Test(timeout = 60000)
    public void activatedEndpointGetsMessage() throws Exception {
        // The endpoint runs on another thread, so this queue hands its results back; a
        // JMSException is added as text so the assertion shows it.
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        Map<String, String> config = new HashMap<String, String>();
        config.put("destinationType", "javax.jms.Queue");
        config.put("destination", "mdbQueue");
        // activate returns a Runnable that undoes the activation; it runs in the outer finally
        // even when the send or the assertion fails.
        Runnable deactivate = EndpointActivationExample.activate(config, m -> {
            try {
                got.add(((TextMessage) m).getText());
            } catch (JMSException e) {
                got.add(e.toString());
            }
        });
        try {
            Connection conn = cf.createConnection();
            try {
                // The connection is never started because it only sends, and starting is needed
                // only to receive.
                Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
                session.createProducer(session.createQueue("mdbQueue")).send(session.createTextMessage("to mdb"));
            } finally {
                conn.close();
            }
            // poll gives null after 10 seconds if the endpoint got nothing, which fails the
            // equality check.
            assertEquals("to mdb", got.poll(10, TimeUnit.SECONDS));
        } finally {
            deactivate.run();
        }
    }
}
