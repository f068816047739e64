package com.fensalor.mq.server;

import static org.junit.Assert.assertEquals;

import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;

import javax.management.MBeanServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the broker in-process through the launcher, on a copy of home/ and a free loopback port:
 * the AMQServer service and the queue and topic of mq_resource.xml run.
 */
public class BrokerStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 120000)
    public void brokerStartsWithItsQueueAndTopic() throws Exception {
        TestBroker.start(TestBroker.copyHome(tmp, "home"));
        try {
            MBeanServer mbs = MQServer.getInstance().getMBeanServer();
            assertEquals("Running", mbs.getAttribute(MQServerMBean.OBJECT_NAME, "StateString"));
            ResourceManager rm = ResourceManager.getInstance();
            assertEquals("Running", mbs.getAttribute(
                    rm.getResource(ResourceType.Queue, "testQueue").getObjectName(), "StateString"));
            assertEquals("Running", mbs.getAttribute(
                    rm.getResource(ResourceType.Topic, "testTopic").getObjectName(), "StateString"));
        } finally {
            J2EEServer.stop();
            System.clearProperty(J2EEServer.HOME_PROPERTY);
            System.clearProperty(J2EEServer.PORT_PROPERTY);
        }
    }
}
