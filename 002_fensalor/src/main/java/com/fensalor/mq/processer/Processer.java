/*
 * Contract for a named processer that can be started and stopped: processMessage handles one
 * message taken from a queue, and getProcesserConfig returns the settings it was built from.
 */
package com.fensalor.mq.processer;

import com.fensalor.mq.config.processer.ProcesserConfig;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueue;

public interface Processer {

    String getName();

    void processMessage(MessageQueue queue,WireMessage message) throws Exception;

    void start() throws Exception;
    void stop();

    boolean isRunning();

    ProcesserConfig getProcesserConfig();

}
