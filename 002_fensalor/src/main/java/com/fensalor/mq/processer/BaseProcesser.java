/*
 * Base for processers that drain one local queue on a background thread, passing each message to
 * processMessage inside a queue transaction. start resolves the configured queue, builds a
 * transaction factory for it and launches the consumer. stop sets the closed flag, interrupts the
 * thread and waits up to five seconds for it. The flag starts true, and compareAndSet on it turns
 * repeated start or stop calls into no-ops until the state changes.
 */
package com.fensalor.mq.processer;

import com.fensalor.logging.Logger;
import com.fensalor.mq.config.processer.ProcesserConfig;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.QueueRepository;
import com.fensalor.mq.redirect.MessageRedirect;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.MQTransactionFactory;
import com.fensalor.mq.transaction.QueueTransactionFactory;
import com.fensalor.mq.util.MessageUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseProcesser implements Processer {
    protected final Logger log = Logger.getLogger(BaseProcesser.class.getName());
    protected final MQServer server;
    protected final MessageRedirect routing;
    protected final ProcesserConfig config;
    /**
     * True means stopped; the consumer loop checks it on every pass.
     */
    protected final AtomicBoolean closed = new AtomicBoolean(true);
    protected Thread thread;
    protected LocalQueue queue;
    protected MQTransactionFactory factory;

    protected BaseProcesser(ProcesserConfig config,
                            MQServer server) {
        this.config = config;
        this.server = server;
        routing = server.getMessageRedirect();
    }

    public void start() throws Exception {
        if ( closed.compareAndSet(true,false)) {
            QueueRepository qRepo = server.getQueueRepository();
            String qName = config.getTargetQueue();
            queue = (LocalQueue)qRepo.getMessageQueue(qName);
            if ( queue==null) {
                // Resetting the flag lets a later start retry once the queue exists.
                closed.set(true);
                throw new Exception("Failed to find the queue:"+qName);
            }
            factory = new QueueTransactionFactory(queue);
            queue.initSelfActivation();
            // A Thread cannot be restarted, so each start gets a new one.
            thread = new Thread(new InternalConsumer(),"amq-processer:"+getName());
            thread.start();
        }
    }
    public void stop() {
        if ( closed.compareAndSet(false,true)) {
            // The interrupt wakes the thread from waitReadable or the retry sleep; if the 5000 ms
            // join runs out, that is only logged.
            thread.interrupt();
            try {
                thread.join(5000);
            }catch(InterruptedException ex) {
            }
            if ( thread.isAlive())
                log.warning("Thread stop timeout:"+thread.toString());
        }
    }

    public String getName() {
        return config.getName();
    }

    public ProcesserConfig getProcesserConfig() {
        return config;
    }
    public boolean isRunning() {
        return !closed.get();
    }

    private class InternalConsumer implements Runnable {
        public void run() {
            while(!closed.get()) {
                try {
                    // Waiting at most 5 s means a set closed flag is noticed within about that
                    // time even without an interrupt.
                    if ( queue.waitReadable(5000L)) {
                        MQTransaction txn = factory.createTransaction(null);
                        WireMessage msg = queue.getMessageNoWait(txn.getTransactionId());
                        // waitReadable can report readable while getMessageNoWait returns null;
                        // the empty transaction is still committed so it is not left open.
                        if ( msg==null) { // no available message
                            try {
                                queue.commit(txn.getTransactionId(),true);
                            }catch(Exception ex) {
                                log.warning("Failed to commit txn of queue:"+queue.getQueueName(),ex);
                            }
                        }else {
                            try {
                                processMessage(queue,msg);
                                txn.commit(true);
                            }catch(Exception ex) {
                                // On a processing or commit failure the transaction is rolled back
                                // and the exception rethrown to the outer handler, which logs it
                                // and pauses 5 s before the next attempt.
                                MessageUtils.rollbackMQTransaction(txn);
                                throw ex;
                            }
                        }
                    }
                }catch(InterruptedException ex) {
                }catch(Exception ex) {
                    log.warning("Failed to get message from queue:"+queue.getQueueName(),ex);
                    // No pause while closing, so stop's join is not held up.
                    if( !closed.get()) {
                        try {
                            Thread.sleep(5000L);
                        }catch(InterruptedException ex1) {
                        }
                    }
                }
            }
        }
    }
}
