/*
 * Checked exception for receive-side failures; IFileOperator.getCurrentStat declares it, and
 * OutOfMaxReceiveTimesException narrows it further.
 */
package com.fensalor.mq.file.client;

public class ReceiveFileException extends FileTransportException {

    private static final long serialVersionUID = 1L;

    public ReceiveFileException() {
    }

    public ReceiveFileException(String message) {
        super(message);
    }

    public ReceiveFileException(Throwable cause) {
        super(cause);
    }

    public ReceiveFileException(String message, Throwable cause) {
        super(message, cause);
    }

}
