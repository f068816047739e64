/*
 * Sends requests through a TransportProcessor and blocks the calling thread until the matching
 * reply arrives. Each pending request occupies a slot in requestList, and the slot's index becomes
 * its sequence number. addReply uses a reply's sequence number to find that slot, stores the reply
 * on the request and notifies it. close fails every pending request at once, and a reply carrying
 * an exception is rethrown as a MessageQueueException.
 */
package com.fensalor.mq.transport;

import com.fensalor.mq.AlreadyClosedException;
import com.fensalor.mq.MessageQueueTimeoutException;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.util.Utils;

import java.lang.reflect.Constructor;
import java.util.List;

public class Requestor {
    /**
     * This is a slot list of pending requests. A null entry is a free slot, so sequence numbers
     * are reused and stay as small as the number of concurrent requests allows.
     */
    private List<ProtocolUnit> requestList = Utils.newList();
    private TransportProcessor processor;

    public Requestor(TransportProcessor processor) {
        this.processor = processor;
    }

    @SuppressWarnings("unchecked")
    public <T extends ProtocolUnit> T request(T unit)
            throws MessageQueueException {
        if (processor.isClosed())
            throw new AlreadyClosedException("Connection closed");
        if (!unit.isInitialRequest())
            throw new IllegalArgumentException("Invalid request object");

        if (unit.isReplyRequired()) {
            synchronized (requestList) {
                // Takes the first free slot or appends: with [A, null, C] the unit gets 1, and
                // with [A, B, C] it gets 3.
                int i = 0;
                for (; i < requestList.size(); i++) {
                    if (requestList.get(i) == null) {
                        requestList.set(i, unit);
                        break;
                    }
                }
                if (i == requestList.size())
                    requestList.add(unit);
                unit.setSequenceNumber(i);
            }

            processor.sendRequest(unit);

            // A timeout of zero or less waits with no limit. A positive timeout is recomputed from
            // a fixed deadline after each wakeup, so early or spurious notifications do not extend
            // the total wait.
            long timeout = unit.getWaitTimeout();
            try {
                synchronized (unit) {
                    if (timeout > 0) {
                        long deadline = System.currentTimeMillis() + timeout;
                        while (!processor.isClosed() && unit.getReply() == null) {
                            long curtime = System.currentTimeMillis();
                            timeout = deadline - curtime;
                            if (timeout <= 0)
                                break;
                            unit.wait(timeout);
                        }
                    } else {
                        while (!processor.isClosed()
                                && unit.getReply() == null)
                            unit.wait();
                    }
                }
            } catch (InterruptedException e) {
                throw new MessageQueueTimeoutException(unit + " interrupted", e);
            }

            // A null reply means the wait ended because the processor closed or the deadline
            // passed.
            ProtocolUnit reply = unit.getReply();
            if (reply != null) {
                if (reply.getException() != null) {
                    throw wrapException(reply.getException());
                }
                return (T) reply;
            }
            if (processor.isClosed())
                throw new AlreadyClosedException("Connection closed");
            throw new MessageQueueTimeoutException(unit + " request timeout = "
                    + unit.getWaitTimeout());
        } else {
            // A request that expects no reply takes no slot, and the method returns null right
            // after sending.
            processor.sendRequest(unit);
        }
        return null;
    }

    public void addReply(ProtocolUnit unit) {
        if (processor.isClosed())
            return;
        ProtocolUnit requestor = null;
        synchronized (requestList) {
            int seqnum = unit.getSequenceNumber();
            // Out-of-range sequence numbers are ignored, and the slot is freed before the waiter
            // is woken.
            if (seqnum >= 0 && seqnum < requestList.size()) {
                requestor = requestList.get(seqnum);
                requestList.set(seqnum, null);
            }
        }
        if (requestor != null) {
            synchronized (requestor) {
                // Only the first reply stored on a request is kept.
                if (requestor.getReply() == null)
                    requestor.setReply(unit);
                requestor.notifyAll();
            }
        }
    }

    public void close(Throwable exp) {
        synchronized (requestList) {
            for (int i = 0; i < requestList.size(); i++) {
                ProtocolUnit unit = requestList.get(i);
                if (unit != null) {
                    synchronized (unit) {
                        if (unit.getReply() == null) {
                            unit.setException(exp);
                            // The unit becomes its own reply, carrying the exception, so the
                            // waiting request thread throws it through wrapException.
                            unit.setReply(unit);
                        }
                        unit.notifyAll(); // Wake waiters whether or not a reply had already arrived
                    }
                }
            }
            requestList.clear();
        }
    }

    /**
     * Rebuilds the remote exception as the same MessageQueueException subclass through its
     * (String, String) constructor, falling back to the base class when that fails. Any other
     * throwable becomes a base MessageQueueException whose error code is its class name. The
     * original exception is kept as the cause.
     */
    private static MessageQueueException wrapException(Throwable exp) {
        MessageQueueException ex;
        if (exp instanceof MessageQueueException) {
            Class cls = exp.getClass();
            String msg = exp.getMessage();
            String errorCode = ((MessageQueueException) exp).getErrorCode();
            if (cls == MessageQueueException.class) {
                ex = new MessageQueueException(msg, errorCode);
            } else {
                try {
                    Constructor c = cls.getConstructor(String.class,
                            String.class);
                    ex = (MessageQueueException) c.newInstance(msg, errorCode);
                } catch (Exception e) {
                    ex = new MessageQueueException(msg, errorCode);
                }
            }
        } else {

            ex = new MessageQueueException(exp.getMessage(), exp.getClass()
                    .getName());
        }
        ex.initCause(exp);

        return ex;
    }

}
