/*
 * Starts one broker for the whole class on a temporary copy of the home directory, after editing
 * its configuration: two unrestricted destinations go into mq_resource.xml, and mq_security.xml is
 * rewritten so that role restricted maps to group guests. Every test connects through the shared
 * factory cf. The tests check that password logon works, plainly and with AES, that each deny rule
 * blocks only the destination it names, and that a queue permission added through the security
 * MBean takes effect at once and is written to securityFile. The broker and the file are shared by
 * all tests, so a permission added in one test stays in force for the rest of the run.
 */
package com.fensalor.mq.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.jms.client.ConnectionFactoryImpl;
import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.config.security.DestinationPermission;
import com.fensalor.mq.config.security.SecurityConfigContainer;
import com.fensalor.mq.server.MQServer;
import com.fensalor.net.Muxer;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;
import com.sun.security.auth.UserPrincipal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.Connection;
import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.MBeanServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logon and destination permissions against a broker started in-process on a copy of home/ with
 * its own realm and mq_security.xml: role "restricted" (user bob) may not send to testQueue nor
 * subscribe to testTopic.
 */
public class SecurityTest {
    /**
     * A class rule creates the folder before startBroker and deletes it after stopBroker, so the
     * copied home lasts for every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ConnectionFactoryImpl cf;
    /**
     * Kept so that the JMX test can parse again what saveMQSecurityConfig writes back.
     */
    private static File securityFile;

    @BeforeClass
    public static void startBroker() throws Exception {
        // The key=value strings set up the realm: alice and bob both have password secret, and bob
        // is in group guests, which the security file below maps to role restricted.
        Path home = TestBroker.copyHome(tmp, "home", "user.alice=secret", "user.bob=secret", "group.guests=bob");
        Path config = home.resolve("config");
        Path resources = config.resolve("mq_resource.xml");
        // The new destinations go right after the opening tag. If that literal tag is not found,
        // replace changes nothing and otherQueue and otherTopic never exist.
        Files.write(resources, new String(Files.readAllBytes(resources)).replace("<mq-resource-config>",
                "<mq-resource-config><queue-local><name>otherQueue</name></queue-local><topic><name>otherTopic</name></topic>")
                .getBytes());
        securityFile = config.resolve("mq_security.xml").toFile();
        // Written before the broker starts, so it is read at startup. Its single
        // destination-permission is why the saved file later holds 2 queue permissions.
        Files.write(securityFile.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE mq-security-config PUBLIC \"-//Fensalor//DTD Fensalor JMS Configuration 1.2//EN\""
                + " \"http://www.fensalor.com/dtds/jms-config_1_2.dtd\">\n<mq-security-config>\n"
                + "<security-role><role-name>restricted</role-name><group>guests</group></security-role>\n"
                + "<destination-permission><role-name>restricted</role-name>\n"
                + "<destination-method><queue-name>testQueue</queue-name><deny>send</deny></destination-method>\n"
                + "<destination-method><topic-name>testTopic</topic-name><deny>subscribe</deny></destination-method>\n"
                + "</destination-permission>\n</mq-security-config>\n").getBytes());
        // Must come last, because both files have to be in place first. start returns the port the
        // broker listens on.
        cf = new ConnectionFactoryImpl("127.0.0.1", TestBroker.start(home));
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // Stops the whole in-process server once, after all tests.
        J2EEServer.stop();
    }

    @Test(timeout = 60000)
    public void wrongPasswordIsRefused() throws Exception {
        // Only JMSSecurityException counts as refusal; any other exception fails the test.
        try {
            cf.createConnection("alice", "wrong").close();
            fail("logged on with a wrong password");
        } catch (JMSSecurityException expected) {
        }
        // Logging on with the right password shows that the refusal came from the password and not
        // from the account.
        cf.createConnection("alice", "secret").close();
        // Runs a second factory against the muxer's port with AES encryption, to show the same
        // credentials also work on an encrypted connection.
        ConnectionFactoryImpl encrypted = new ConnectionFactoryImpl("127.0.0.1", Muxer.getMuxer().getPort());
        encrypted.setEncryptAlgorithm("AES");
        encrypted.createConnection("alice", "secret").close();
    }

    @Test(timeout = 60000)
    public void deniedSendOnOneQueueOnly() throws Exception {
        Connection conn = cf.createConnection("bob", "secret");
        try {
            conn.start();
            Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                // The denial may come when the producer is created or when the message is sent;
                // both steps are inside the try.
                s.createProducer(s.createQueue("testQueue")).send(s.createTextMessage("no"));
                fail("sent to a queue whose send is denied");
            } catch (JMSSecurityException expected) {
            }
            // otherQueue has no rule, so the same session must be able to send to it. receive
            // returns null after 5000 ms if nothing arrives, which assertNotNull catches.
            s.createProducer(s.createQueue("otherQueue")).send(s.createTextMessage("yes"));
            TextMessage got = (TextMessage) s.createConsumer(s.createQueue("otherQueue")).receive(5000);
            assertNotNull(got);
            assertEquals("yes", got.getText());
        } finally {
            conn.close();
        }
    }

    @Test(timeout = 60000)
    public void deniedReceiveOnOneTopicOnly() throws Exception {
        Connection conn = cf.createConnection("bob", "secret");
        try {
            conn.start();
            Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                // Subscribe denial is checked when the consumer is created, not when it receives.
                s.createConsumer(s.createTopic("testTopic"));
                fail("subscribed to a topic whose subscribe is denied");
            } catch (JMSSecurityException expected) {
            }
            // The consumer must exist before the send, because a non-durable topic subscriber only
            // gets messages published after it was created.
            MessageConsumer consumer = s.createConsumer(s.createTopic("otherTopic"));
            MessageProducer producer = s.createProducer(s.createTopic("otherTopic"));
            producer.send(s.createTextMessage("news"));
            assertEquals("news", ((TextMessage) consumer.receive(5000)).getText());
        } finally {
            conn.close();
        }
    }

    @Test(timeout = 60000)
    public void permissionAddedOverJmxIsCheckedAndSaved() throws Exception {
        MBeanServer mbs = MQServer.getInstance().getMBeanServer();
        DestinationPermission perm = new DestinationPermission();
        // audit* matches the queue name audit.log used below.
        perm.setPattern("audit*");
        perm.addRole("restricted");
        perm.setDenyAll();
        // Establishes the baseline: with no rule yet, bob may receive from audit.log, so the later
        // false can only come from the added permission.
        assertTrue(SecurityChecker.INSTANCE.hasPermission("audit.log", "bob", "secret", "receive", DestType.Queue));
        // The signature array must name the operation's parameter types exactly, or the MBean
        // server cannot resolve the operation.
        mbs.invoke(SecurityManagerMBean.OBJECT_NAME, "addQueuePermission", new Object[] { perm },
                new String[] { DestinationPermission.class.getName() });
        assertFalse(SecurityChecker.INSTANCE.hasPermission("audit.log", "bob", "secret", "receive", DestType.Queue));
        try {
            // Checks through the MBean with a Principal instead of a password. String.valueOf
            // turns a null message into "null", so the assertion fails instead of throwing.
            mbs.invoke(SecurityManagerMBean.OBJECT_NAME, "checkPermission",
                    new Object[] { "audit.log", "receive", new UserPrincipal("bob"), DestType.Queue }, new String[] {
                            String.class.getName(), String.class.getName(), java.security.Principal.class.getName(),
                            DestType.class.getName() });
            fail("permission not in force");
        } catch (Exception expected) {
            assertTrue(String.valueOf(expected.getMessage()).contains("does not have permissions"));
        }
        // A no-argument operation takes null params and signature. TRUE means the configuration
        // was saved.
        assertEquals(Boolean.TRUE, mbs.invoke(SecurityManagerMBean.OBJECT_NAME, "saveMQSecurityConfig", null, null));
        DestinationPermission[] saved = SecurityConfigContainer.parse(securityFile).getQueuePermissions();
        // One permission from startBroker plus the one added here gives 2; index 1 shows the new
        // one is appended after the existing one.
        assertEquals(2, saved.length);
        assertEquals("audit*", saved[1].getPattern());
        assertTrue(saved[1].isDenyAll());
    }
}
