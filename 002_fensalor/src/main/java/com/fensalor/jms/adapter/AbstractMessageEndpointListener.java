/*
 * Base for inbound message delivery listeners. The constructor copies delivery limits out of a
 * JmsActivationSpec and takes the work manager and XA terminator from the bootstrap context, while
 * start and stop are left to subclasses. As a JMS exception listener, it reacts to
 * ConnectionLostException by calling start again until that succeeds or the stopping flag is set.
 * isRunning reports the inverse of that flag to worker loops. The work-event callbacks do nothing.
 */
package com.fensalor.jms.adapter;

import com.fensalor.jms.transport.ConnectionLostException;
import com.fensalor.logging.Logger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.XATerminator;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.Xid;

public abstract class AbstractMessageEndpointListener
    implements ExceptionListener, WorkListener {

    protected MessageEndpointFactory endpointFactory;

    protected JmsActivationSpec activationSpec;

    protected WorkManager workMgr;

    protected XATerminator xaterm;

    protected Xid curXid;

    protected Logger log;

    protected int maxConcurrentDelivery;

    protected long startDeliveryTimeout;

    protected int maxRedeliveries;

    protected int redeliveryInterval;

    /**
     * Volatile because the reconnect loop and worker threads read it while another thread sets it.
     * No code here sets it, so subclasses must.
     */
    protected volatile boolean stopping;

    public AbstractMessageEndpointListener(
        MessageEndpointFactory endpointFactory,
        JmsActivationSpec activationSpec,
        BootstrapContext ctx) {
        this.endpointFactory = endpointFactory;
        this.activationSpec = activationSpec;
        workMgr = ctx.getWorkManager();
        xaterm = ctx.getXATerminator();

        maxConcurrentDelivery = activationSpec.getMaxConcurrentDeliveries();
        long to = (long) activationSpec.getStartDeliveryTimeout();
        // Converts seconds to milliseconds, with zero or negative meaning no limit. For example, a
        // spec value of 2 gives 2000, and 0 gives Long.MAX_VALUE.
        startDeliveryTimeout = (to <= 0 ? Long.MAX_VALUE : to * 1000);
        maxRedeliveries = activationSpec.getMaxRedeliveries();
        redeliveryInterval = activationSpec.getRedeliveryInterval();

        log = Logger.getLogger("JMS.Endpoint." + activationSpec.getDestination());
    }

    public MessageEndpointFactory getMessageEndpointFactory() {
        return endpointFactory;
    }

    public ActivationSpec getActivationSpec() {
        return activationSpec;
    }

    public abstract void start() throws ResourceException;

    public abstract void stop();

    public void onException(JMSException ex) {
        if (ex instanceof ConnectionLostException) {
            // Retries once a minute. The flag is read only between attempts, so a stop request can
            // wait up to a full sleep before this loop exits. Interrupts are swallowed, so an
            // interrupt only cuts short the current wait.
            while (!stopping) {
                try {
                    start();
                    log.info("Connection lost in message listener, reconnect succeeded.");
                    break;
                } catch (ResourceException e) {
                    log.warning("Connection lost in message listener, reconnect failed.");
                    try {
                        Thread.sleep(60 * 1000);
                    } catch (InterruptedException e1) { // ignore
                    }
                }
            }
        }
    }

    public void workAccepted(WorkEvent event) {
    }

    public void workStarted(WorkEvent event) {
    }

    public void workRejected(WorkEvent event) {
    }

    public void workCompleted(WorkEvent event) {
    }

    public boolean isRunning() {
        return !stopping;
    }
}
