/*
 * Checked store failure reported as a MessageQueueException; the wrapping constructor reuses the
 * cause's message.
 */
package com.fensalor.mq.util;

import com.fensalor.mq.queue.MessageQueueException;

public class FileStoreException extends MessageQueueException {

    private static final long serialVersionUID = 1278227839563400364L;

    public FileStoreException(Exception e) {
        super(e.getMessage(), e);
    }

    public FileStoreException(String cause) {
        super(cause);
    }

}
