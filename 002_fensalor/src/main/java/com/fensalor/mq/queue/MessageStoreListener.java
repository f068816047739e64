/*
 * Callback contract for message store events: a message added with its wire form and handle, a
 * handle deleted or fetched, or a store exception.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;

import java.util.EventListener;

public interface MessageStoreListener extends EventListener {
    public void onMessageAdded(WireMessage wm, MessageHandle mh);

    public void onMessageDeleted(MessageHandle mh);

    public void onException(Exception e);

    public void onMessageFecthed(MessageHandle mh);
}
