/*
 * Runs one broker for the class with TransactedDelivery set. Before each test, testQueue is
 * drained through a plain auto-acknowledge session, and a fresh XA connection, session and
 * resource are opened. The helper work leaves a branch ended but undecided, holding one send and
 * one receive. The tests then check that nothing shows on the plain session until commit, and that
 * rollback gives back the received message. Others cover one-phase commit after a suspend, and a
 * JTA transaction that commits two enlisted resources.
 */
package com.fensalor.mq.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fensalor.jms.client.XAConnectionFactoryImpl;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;
import com.fensalor.transaction.ots.XID;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XA sessions against the broker started through the launcher, on a copy of home/ whose AMQServer
 * runs two-phase commit (TransactedDelivery), and a free loopback port.
 */
public class XATest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static XAConnectionFactoryImpl cf;
    private Connection plain;
    private Session session;
    private Queue queue;
    private XAConnection xc;
    private XASession xs;
    private XAResource xr;

    @BeforeClass
    public static void startBroker() throws Exception {
        Path home = TestBroker.copyHome(tmp, "home", "user.test=secret");
        Path services = home.resolve("config/mq_service.xml");
        // TransactedDelivery is inserted before the RemoteRouters attribute. If that text is
        // absent, replace leaves the file unchanged.
        Files.write(services, new String(Files.readAllBytes(services), "UTF-8").replace("<attribute name=\"RemoteRouters\"",
                "<attribute name=\"TransactedDelivery\" value=\"true\"/>\n        <attribute name=\"RemoteRouters\"")
                .getBytes("UTF-8"));
        cf = new XAConnectionFactoryImpl("127.0.0.1", TestBroker.start(home));
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        J2EEServer.stop();
    }

    @Before
    public void open() throws Exception {
        plain = cf.createConnection("test", "secret");
        plain.start();
        session = plain.createSession(false, Session.AUTO_ACKNOWLEDGE);
        queue = session.createQueue("testQueue");
        // Receiving with a 100 ms wait until null clears anything earlier tests left on the queue.
        MessageConsumer drain = session.createConsumer(queue);
        while (drain.receive(100) != null)
            ;
        drain.close();
        xc = cf.createXAConnection("test", "secret");
        xc.start();
        xs = xc.createXASession();
        xr = xs.getXAResource();
    }

    @After
    public void close() throws Exception {
        xc.close();
        plain.close();
    }

    private String receive(long timeout) throws Exception {
        // A new consumer is closed after each call, so no consumer stays on the queue between
        // checks.
        MessageConsumer consumer = session.createConsumer(queue);
        TextMessage m = (TextMessage) consumer.receive(timeout);
        consumer.close();
        return m == null ? null : m.getText();
    }

    /** Under a new branch: sends "new" and receives the "old" that was sent before, then ends. */
    private Xid work() throws Exception {
        // "old" is sent outside any branch on the auto-acknowledge session, so it is on the queue
        // before the branch starts.
        session.createProducer(queue).send(session.createTextMessage("old"));
        Xid xid = XID.create();
        xr.start(xid, XAResource.TMNOFLAGS);
        xs.getSession().createProducer(queue).send(xs.createTextMessage("new"));
        assertEquals("old", ((TextMessage) xs.getSession().createConsumer(queue).receive(5000)).getText());
        xr.end(xid, XAResource.TMSUCCESS);
        // After end but before completion, the plain session sees neither the uncommitted "new"
        // nor "old", which the branch has taken.
        assertNull(receive(300));
        return xid;
    }

    @Test(timeout = 60000)
    public void commitMakesTheWorkVisible() throws Exception {
        Xid xid = work();
        // Prepare must vote XA_OK, and even prepared work stays invisible.
        assertEquals(XAResource.XA_OK, xr.prepare(xid));
        assertNull(receive(300));
        // false asks for two-phase commit. Afterwards "new" arrives exactly once and "old" stays
        // consumed.
        xr.commit(xid, false);
        assertEquals("new", receive(5000));
        assertNull(receive(300));
    }

    @Test(timeout = 60000)
    public void suspendedBranchEndsAndCommits() throws Exception {
        Xid xid = XID.create();
        xr.start(xid, XAResource.TMNOFLAGS);
        xs.getSession().createProducer(queue).send(xs.createTextMessage("new"));
        // Ending with TMSUSPEND and then TMSUCCESS, with no resume in between, must still let the
        // branch commit. true asks for one-phase commit without prepare.
        xr.end(xid, XAResource.TMSUSPEND);
        xr.end(xid, XAResource.TMSUCCESS);
        xr.commit(xid, true);
        assertEquals("new", receive(5000));
    }

    @Test(timeout = 60000)
    public void rollbackUndoesTheWork() throws Exception {
        Xid xid = work();
        // Rollback discards "new" and puts "old" back, so exactly one message is received.
        xr.rollback(xid);
        assertEquals("old", receive(5000));
        assertNull(receive(300));
    }

    @Test(timeout = 60000)
    public void enlistedInAJtaTransactionAndCommitted() throws Exception {
        TransactionManager tm = Config.getTransactionManager();
        XASession other = xc.createXASession();
        tm.begin();
        // Both sessions' resources are enlisted in one transaction, so both sends stay hidden
        // until tm.commit and then arrive in the order they were sent.
        tm.getTransaction().enlistResource(xr);
        tm.getTransaction().enlistResource(other.getXAResource());
        xs.getSession().createProducer(queue).send(xs.createTextMessage("jta1"));
        other.getSession().createProducer(queue).send(other.createTextMessage("jta2"));
        assertNull(receive(300));
        tm.commit();
        assertEquals("jta1", receive(5000));
        assertEquals("jta2", receive(5000));
    }
}
