/*
 * Each test starts the broker in-process from its own copy of home, checks state through the MBean
 * server, and calls J2EEServer.stop in finally so the next start begins clean. One test checks
 * that the server, testQueue and testTopic reach Running and that the JMS message provider is
 * registered only while the broker runs. One adds queue q2 in load group g2 and starts and stops
 * the same home three times. The last enables AdvancedDisable in mq_service.xml and expects the
 * port to have no handler for amqrouting.
 */
package com.fensalor.mq.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fensalor.connector.inflow.MessageProviderRegistry;
import com.fensalor.jms.adapter.JmsMessageProvider;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.net.MuxSocket;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.MBeanServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the broker in-process through the launcher, on a copy of home/ and a free loopback port:
 * the AMQServer service and the queue and topic of mq_resource.xml run.
 */
public class BrokerStartTest {
    /**
     * A per-test rule, unlike a class rule, gives each test a fresh folder, so each test's config
     * edits stay separate.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 120000)
    public void brokerStartsWithItsQueueAndTopic() throws Exception {
        TestBroker.start(TestBroker.copyHome(tmp, "home"));
        try {
            MBeanServer mbs = MQServer.getInstance().getMBeanServer();
            // State is read as the StateString attribute and compared with "Running".
            assertEquals("Running", mbs.getAttribute(MQServerMBean.OBJECT_NAME, "StateString"));
            ResourceManager rm = ResourceManager.getInstance();
            assertEquals("Running", mbs.getAttribute(
                    rm.getResource(ResourceType.Queue, "testQueue").getObjectName(), "StateString"));
            assertEquals("Running", mbs.getAttribute(
                    rm.getResource(ResourceType.Topic, "testTopic").getObjectName(), "StateString"));
            assertNotNull(MessageProviderRegistry.getInstance().getMessageProvider(JmsMessageProvider.JMS_MESSAGE_PROVIDER_ID));
        } finally {
            J2EEServer.stop();
            // Clears the home and port system properties so they do not carry into later tests in
            // the same JVM.
            System.clearProperty(J2EEServer.HOME_PROPERTY);
            System.clearProperty(J2EEServer.PORT_PROPERTY);
        }
        // Runs after stop, outside finally: stopping must unregister the provider.
        assertNull(MessageProviderRegistry.getInstance().getMessageProvider(JmsMessageProvider.JMS_MESSAGE_PROVIDER_ID));
    }

    @Test(timeout = 60000)
    public void brokerWithTwoLoadGroupsStartsAgainAndAgain() throws Exception {
        Path home = TestBroker.copyHome(tmp, "home");
        Path resources = home.resolve("config/mq_resource.xml");
        // Puts q2 in its own parallel load group g2, so startup loads more than one group.
        Files.write(resources, new String(Files.readAllBytes(resources)).replace("<mq-resource-config>",
                "<mq-resource-config><queue-local><name>q2</name><parallel-load-group>g2</parallel-load-group></queue-local>")
                .getBytes());
        // Three rounds on the same home: anything stop leaves behind shows up as a failed second
        // or third start.
        for (int i = 0; i < 3; i++) {
            TestBroker.start(home);
            try {
                assertEquals("Running", MQServer.getInstance().getMBeanServer().getAttribute(ResourceManager.getInstance()
                        .getResource(ResourceType.Queue, "q2").getObjectName(), "StateString"));
            } finally {
                J2EEServer.stop();
            }
        }
    }

    @Test(timeout = 120000)
    public void advancedDisableFromTheServiceFileLeavesRoutingOff() throws Exception {
        Path home = TestBroker.copyHome(tmp, "home");
        Path services = home.resolve("config/mq_service.xml");
        // Relies on the copied file holding this exact RemoteRouters element; the new attribute is
        // placed right after it.
        Files.write(services, new String(Files.readAllBytes(services)).replace("<attribute name=\"RemoteRouters\" value=\"\"/>",
                "<attribute name=\"RemoteRouters\" value=\"\"/><attribute name=\"AdvancedDisable\" value=\"true\"/>").getBytes());
        int port = TestBroker.start(home);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Expects the connect to be rejected with an IOException mentioning no handler. The
            // AssertionError from fail is not an IOException, so it is not caught here.
            MuxSocket.connect(socket, "amqrouting");
            fail("routing is served");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("no handler"));
        } finally {
            J2EEServer.stop();
        }
    }
}
