package com.fensalor.jms.adapter.example;

import com.fensalor.connector.inflow.MessageProviderRegistry;
import com.fensalor.connector.inflow.MessageProviderSupport;
import com.fensalor.deploy.runtime.MessageDrivenBeanModel;
import com.fensalor.jms.adapter.JmsMessageProvider;
import com.fensalor.server.J2EEServer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

/**
 * Does the connector container's part of activating a message-driven endpoint on the broker's ":jms"
 * message provider: builds the activation spec from the bean's activation config properties, hands the
 * resource adapter an endpoint factory whose endpoints pass each message to a listener, and deactivates.
 * main starts the broker of the server home (-Dfensalor.home=..., -Dfensalor.port=...), activates an
 * endpoint on a queue, sends it a message through a connection factory looked up in JNDI and prints it.
 * Usage: EndpointActivationExample [queue] [connection factory JNDI name]
 * (defaults testQueue and ConnectionFactory of home/config/mq_resource.xml).
 */
public class EndpointActivationExample {

    /** Activates listener with the given activation config; running the returned task deactivates it. */
    public static Runnable activate(Map<String, String> activationConfig, final MessageListener listener)
            throws ResourceException {
        MessageProviderSupport provider = MessageProviderRegistry.getInstance()
                .getMessageProvider(JmsMessageProvider.JMS_MESSAGE_PROVIDER_ID);
        // The activation spec is built from the config entries, such as destinationType and
        // destination.
        final ActivationSpec spec = provider.createActivationSpec(new MessageDrivenBeanModel(activationConfig));
        final ResourceAdapter ra = provider.getResourceAdapter();
        final MessageEndpointFactory factory = new MessageEndpointFactory() {
            public MessageEndpoint createEndpoint(XAResource xaResource) {
                // The XAResource is not used; every endpoint the adapter asks for wraps the same
                // listener.
                return new Endpoint(listener);
            }

            public boolean isDeliveryTransacted(Method method) {
                // Tells the adapter that delivery is transacted, whatever the method.
                return true;
            }
        };
        ra.endpointActivation(factory, spec);
        // Deactivation needs the same factory and spec as activation, so the task holds on to
        // both.
        return () -> ra.endpointDeactivation(factory, spec);
    }

    /**
     * Implements MessageListener so the adapter can deliver through onMessage; the delivery and
     * release hooks have nothing to do here.
     */
    private static class Endpoint implements MessageEndpoint, MessageListener {
        private final MessageListener listener;

        Endpoint(MessageListener listener) {
            this.listener = listener;
        }

        public void onMessage(Message message) {
            listener.onMessage(message);
        }

        public void beforeDelivery(Method method) {
        }

        public void afterDelivery() {
        }

        public void release() {
        }
    }

    public static void main(String[] args) throws Exception {
        String queue = args.length > 0 ? args[0] : "testQueue";
        String factoryName = args.length > 1 ? args[1] : "ConnectionFactory";
        // Stopped in the outermost finally, after deactivation, so teardown runs in reverse order
        // of setup.
        J2EEServer.start();
        try {
            // Lets main wait for the asynchronous delivery to the endpoint.
            final CountDownLatch received = new CountDownLatch(1);
            Map<String, String> config = new HashMap<String, String>();
            config.put("destinationType", "javax.jms.Queue");
            config.put("destination", queue);
            Runnable deactivate = activate(config, new MessageListener() {
                public void onMessage(Message message) {
                    try {
                        // Holds for the TextMessage sent below; any other message type would throw
                        // ClassCastException here.
                        System.out.println("endpoint on " + queue + " received: " + ((TextMessage) message).getText());
                    } catch (JMSException e) {
                        e.printStackTrace();
                    }
                    // Counted down even when getText failed, so main stops waiting.
                    received.countDown();
                }
            });
            try {
                ConnectionFactory factory = (ConnectionFactory) new InitialContext().lookup(factoryName);
                Connection connection = factory.createConnection();
                try {
                    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    session.createProducer(session.createQueue(queue)).send(session.createTextMessage("hello, endpoint"));
                } finally {
                    // Closing the connection also closes its session and producer.
                    connection.close();
                }
                // Waits ten seconds at most; a missing delivery is only printed and does not fail
                // the run.
                if (!received.await(10, TimeUnit.SECONDS))
                    System.out.println("endpoint on " + queue + " received nothing");
            } finally {
                deactivate.run();
            }
        } finally {
            J2EEServer.stop();
        }
    }
}
