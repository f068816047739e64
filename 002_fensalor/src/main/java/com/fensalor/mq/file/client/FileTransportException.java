/*
 * Root checked exception of the file-transfer client; ReceiveFileException and
 * OutOfMaxReceiveTimesException extend it, so one catch covers all three.
 */
package com.fensalor.mq.file.client;

public class FileTransportException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileTransportException() {
    }

    public FileTransportException(String message) {
        super(message);
    }

    public FileTransportException(Throwable cause) {
        super(cause);
    }

    public FileTransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
