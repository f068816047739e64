/*
 * Runs one selector loop that services many non-blocking transports. Other threads never touch the
 * selector directly: addTransport, removeTransport and registerWrite queue the transport in a
 * locked list and wake the selector. After select returns, the loop applies the queued changes and
 * then dispatches ready keys to the transport's readChannel or writeChannel. A failure on one
 * channel aborts that transport without stopping the loop, and shutdown ends the loop and closes
 * the selector.
 */
package com.fensalor.mq.transport;

import com.fensalor.logging.Level2;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Reader thread that reads from non-blocking socket channels.
 */

public final class ReaderThread extends Thread {
    /**
     * The selector is opened in the field initializer, which is why the constructor declares
     * IOException.
     */
    private Selector selector = Selector.open();
    private boolean running = true;
    private Logger log;
    /**
     * Each pending-change list is guarded by its own monitor, and the lists are drained only on
     * the reader thread.
     */
    private List<NonBlockingTransport> additions = Utils.newList();
    private List<NonBlockingTransport> removals = Utils.newList();
    private List<NonBlockingTransport> writers = Utils.newList();

    public ReaderThread(String name)
    throws IOException {
        super(name);
        log = Logger.getLogger("fensalor.JMS.ReaderThread");
    }

    public void addTransport(NonBlockingTransport trans) {
        synchronized (additions) {
            additions.add(trans);
        }
        // Waking the selector after enqueuing makes a blocked select return, so the change is
        // applied without waiting for channel activity.
        selector.wakeup();
    }

    public void removeTransport(NonBlockingTransport trans) {
        synchronized (removals) {
            removals.add(trans);
        }
        selector.wakeup();
    }

    public void registerWrite(NonBlockingTransport trans) {
        synchronized (writers) {
            writers.add(trans);
        }
        selector.wakeup();
    }

    public void run() {
        for (;;) {
            try {
                selector.select();
                // running is checked only after select returns, so shutdown relies on its wakeup
                // call to break the loop.
                if (!running)
                    break;

                processPendingTransports();
                processSelectedKeys();
            } catch (Throwable t) {
                log.log(Level2.ERROR,
                        "Error occurred while reading socket channel", t);
            }
        }

        try {
            selector.close();
        } catch (Exception e) {
            log.log(Level2.ERROR, "Error occurred while closing selector", e);
        }
    }

    private void processSelectedKeys() {
        if (!selector.selectedKeys().isEmpty()) {
            Iterator iter = selector.selectedKeys().iterator();
            while (iter.hasNext()) {
                SelectionKey key = (SelectionKey) iter.next();
                // Keys must be removed from the selected set by hand, because the selector does
                // not clear it and a key left there would be handled again on the next pass.
                iter.remove();
                if (key.isValid()) {
                    // Reading takes priority: a key that is both readable and writable is only
                    // read this pass, and because write interest stays set it is reported again on
                    // the next select.
                    if (key.isReadable())
                        readChannel(key);
                    else if (key.isWritable())
                        writeChannel(key);
                }
            }
        }
    }

    private void readChannel(SelectionKey key) {
        NonBlockingTransport trans = (NonBlockingTransport) key.attachment();
        try {
            trans.readChannel();
        } catch (Throwable t) {
            log.log(Level2.DEBUG,
                    "Error occurred while reading socket channel", t);
            trans.abortNoWait(t);
        }
    }

    private void writeChannel(SelectionKey key) {
        NonBlockingTransport trans = (NonBlockingTransport) key.attachment();
        try {
            // When writeChannel returns true, interest reverts to read only, so the key is not
            // selected for writing again until registerWrite re-enables it.
            if (trans.writeChannel())
                key.interestOps(SelectionKey.OP_READ);
        } catch (Throwable t) {
            log.log(Level2.DEBUG,
                    "Error occurred while writing socket channel", t);
            trans.abortNoWait(t);
        }
    }

    private void processPendingTransports() {
        // Removals are applied before additions and write registrations, and closed transports are
        // skipped for the latter two.
        synchronized (removals) {
            if (!removals.isEmpty()) {
                Iterator iter = removals.iterator();
                while (iter.hasNext()) {
                    NonBlockingTransport trans = (NonBlockingTransport) iter
                            .next();
                    iter.remove();
                    internalRemoveTransport(trans);
                }
            }
        }
        synchronized (additions) {
            if (!additions.isEmpty()) {
                Iterator iter = additions.iterator();
                while (iter.hasNext()) {
                    NonBlockingTransport trans = (NonBlockingTransport) iter
                            .next();
                    iter.remove();
                    if (!trans.isClosed())
                        internalAddTransport(trans);
                }
            }
        }
        synchronized (writers) {
            if (!writers.isEmpty()) {
                Iterator iter = writers.iterator();
                while (iter.hasNext()) {
                    NonBlockingTransport trans = (NonBlockingTransport) iter
                            .next();
                    iter.remove();
                    if (!trans.isClosed())
                        internalRegisterWrite(trans);
                }
            }
        }
    }

    private void internalAddTransport(NonBlockingTransport trans) {
        try {
            SocketAdaptor socket = trans.getSocket();
            socket.configureBlocking(false);
            socket.register(selector, SelectionKey.OP_READ, trans);
        } catch (Exception e) {
            log.log(Level2.ERROR,
                    "Error occurred while registering JMS connection", e);
        }
    }

    private void internalRemoveTransport(NonBlockingTransport trans) {
        try {
            trans.getSocket().close();
        } catch (Exception e) {
            log.log(Level2.ERROR, "Error occurred while closing JMS connection", e);
        }
    }

    /**
     * Write interest is added only to a transport whose key is already registered and valid;
     * otherwise the request is dropped without logging.
     */
    private void internalRegisterWrite(NonBlockingTransport trans) {
        try {
            SocketAdaptor socket = trans.getSocket();
            SelectionKey key = socket.keyFor(selector);
            if (key != null && key.isValid())
                key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        } catch (Exception e) {
            log.log(Level2.ERROR, "Error occurred while closing JMS connection", e);
        }
    }

    public void shutdown() {
        running = false;
        selector.wakeup();
    }

}
