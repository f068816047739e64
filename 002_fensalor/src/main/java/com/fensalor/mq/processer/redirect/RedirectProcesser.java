/*
 * Forwards a message from the queue it was read from into the queue named by the message's own
 * destination and destination router. The target is looked up through MessageUtils. A missing
 * temporary destination ends processing with only a warning, and so does a target equal to the
 * source queue on the local router. Otherwise the message is put through a QueueTransactionFactory
 * bound to the target queue.
 */
package com.fensalor.mq.processer.redirect;

import com.fensalor.mq.config.processer.ProcesserConfig;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.processer.BaseProcesser;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transaction.QueueTransactionFactory;
import com.fensalor.mq.util.DestinationUtils;
import com.fensalor.mq.util.MessageUtils;

public final class RedirectProcesser extends BaseProcesser {

    public final static String TYPE = "Processer_Redirect";

    public RedirectProcesser(ProcesserConfig config, MQServer server) {
        super(config, server);
    }

    @Override
    public void processMessage(MessageQueue queue, WireMessage message) throws Exception {
        String dest = message.getDestination();
        String destRouter = message.getDestRouter();

        try {
            MessageQueue targetQueue = MessageUtils.findMessageQueue(server, dest, destRouter);

            if (targetQueue == null) {
                if (!DestinationUtils.isTempDestination(dest)) {
                    throw new Exception("Failed to find the queue for message:" + message.toString());
                }
                log.warning("Destination of message is temp,but not find.would be discarded:" + message.toString());
                return;
            }

            // Both tests are needed: the same queue name on a remote router is a different queue
            // and is still redirected.
            if (server.isLocalRouter(destRouter) && queue.getQueueName().equals(dest)) {
                log.warning(String.format("RedirectProcesser=%s, redirect target equals the src.Message discarded.",
                        getName()));
                return;
            }

            MessageUtils.putMessage(new QueueTransactionFactory(targetQueue), message);
        } catch (Exception e) {
            // This also catches the not-found exception thrown above, so with discard on, a
            // missing non-temporary queue is only logged.
            if (config.isDiscardWhenExc()) {
                log.warning("Discard message:" + message.toString());
            } else {
                throw e;
            }
        }

    }

}
