package com.fensalor.jms.server;

import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.selector.MessageSelector;

import java.util.Iterator;

import javax.jms.JMSException;

public class JMSBrowser {
    /* The message queue.  */
    private LocalQueue queue;
    /* message selector */
    private MessageSelector selector;
    /* iterator over the queue's message handles */
    private Iterator<MessageHandle> iterator = null;
    
    JMSBrowser(LocalQueue queue, MessageSelector selector) {
        this.queue = queue;
        this.selector = selector;
    }

    // fetch the next message. In case the reset is true, we will reset the reference from
    // the begining of the list.
    public WireMessage fetchMessage(boolean reset) throws JMSException {
        WireMessage msg = null;
        MessageHandle handle = null;
        try {
            // The iterator is created on the first fetch, so a browser built but never read never
            // touches the queue.
            if (reset || iterator == null) {
            	// this queue get messages returns an iterator through the list of handles.
            	iterator = queue.getMessages();
            }
            // Handles whose message does not match the selector give null and are skipped. The
            // iterator keeps its position between calls.
            while (msg == null && iterator.hasNext()) {
                // fetch the message for the handle, applying the selector.
                handle = iterator.next();
                msg = queue.fetchMessage(handle, selector);
            }
        } catch (MessageQueueException ex) {
        	throw JMSExceptionConverter.convert(ex);
        }

        return msg;
    }

    // When closing, drop the references to the queue, selector and iterator.
    public void close() {
        queue = null;
        selector = null;
        iterator = null;
    }
}
