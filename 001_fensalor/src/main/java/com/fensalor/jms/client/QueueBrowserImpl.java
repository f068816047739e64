/*
 * Lets a client walk a queue without consuming it, acting as both the JMS QueueBrowser and the
 * Enumeration it returns. getEnumeration peeks the first message with a PeekMessage request, and
 * each nextElement returns the held message and peeks the next one, so one message is always read
 * ahead. close sends CloseBrowser to the server and drops all references.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.message.MessageImpl;
import com.fensalor.jms.transport.CloseBrowser;
import com.fensalor.jms.transport.PeekMessage;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.transport.Requestor;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

public class QueueBrowserImpl implements QueueBrowser, Enumeration<Message> {
    private SessionImpl session;
    private int browserId;
    private Requestor requestor;
    private Queue queue;
    private String selector;
    private Message lastMessage = null;    
    private boolean closed = false;
    
    QueueBrowserImpl(SessionImpl session, int browserId, Queue queue, String selector) {
        this.session = session;
        this.requestor = session.getRequestor();
        this.browserId = browserId;
        this.queue = queue;
        this.selector = selector;
    }

    public Queue getQueue() throws JMSException {
        checkState();
        return queue;
    }

    public String getMessageSelector() throws JMSException {
        checkState();
        return selector;
    }
    
    /**
     * Each call returns this same object and resets the read-ahead with a first-peek request, so
     * two enumerations from one browser are not independent.
     */
    public Enumeration<Message> getEnumeration() throws JMSException{
        checkState();
        
        // prefetch the first message so hasMoreElements can answer
        lastMessage = fetchMessage(true);
        return this;
    }

    /**
     * It answers from the message already fetched, so it never makes a request itself.
     */
    public boolean hasMoreElements() {
		return !closed && lastMessage != null;
    }

    /**
     * The next message is fetched before the current one is returned, so a failed or empty peek
     * only shows up on the following hasMoreElements call.
     */
    public Message nextElement() throws NoSuchElementException {
        if (closed || lastMessage == null)
            throw new NoSuchElementException();
        
        Message result = lastMessage;
        lastMessage = fetchMessage(false);
        return result;
    }
    
    /**
     * The first flag is true only for the peek made by getEnumeration; a MessageQueueException is
     * swallowed and ends the enumeration as if the queue were empty.
     */
    private Message fetchMessage(boolean first) {
        PeekMessage temp;
        try {
            temp = new PeekMessage(session.getSessionId(), browserId, first);
            WireMessage message = requestor.request(temp).getMessage();
            if (message == null)
                return null;

            Message mess = (Message)message.getWrappedMessage();
            // Browsed messages are made read-only so the caller cannot change their bodies or
            // properties.
            if (mess instanceof MessageImpl)
                ((MessageImpl)mess).setReadOnly(true);
            return mess;
        } catch (MessageQueueException ex) {
            return null;
        }
    }

    /**
     * The closed flag is set before the request, so a failed CloseBrowser still leaves the browser
     * closed and a second close returns at once.
     */
    public void close() throws JMSException {
        if (closed) return;
        closed = true;
        try {
            requestor.request(new CloseBrowser(session.getSessionId(), browserId));
        } catch (MessageQueueException ex) {
            throw JMSExceptionConverter.convert(ex);
        }
        
        //Reset data
        session = null;
        requestor = null;
        queue = null;
        selector = null;
        lastMessage = null;        
    }
    
    /**
     * closed is tested first because close sets session to null.
     */
    private void checkState() throws JMSException {
        if (closed)
            throw new JMSException("Queue browser closed");
        session.checkState();
    }
}
