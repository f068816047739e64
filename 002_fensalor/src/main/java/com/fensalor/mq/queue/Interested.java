/*
 * Notification hooks with separate calls for a readable event, a writeable event and both at once.
 */
package com.fensalor.mq.queue;

public interface Interested {

    void fireReadable();

    void fireWriteable();

    void fireAll();

}
