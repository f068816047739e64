/*
 * Most specific receive failure in this hierarchy; as a ReceiveFileException it is also caught by
 * handlers for that class or for FileTransportException.
 */
package com.fensalor.mq.file.client;

public class OutOfMaxReceiveTimesException extends ReceiveFileException {

    private static final long serialVersionUID = 3217459645300731310L;

    public OutOfMaxReceiveTimesException() {
    }

    public OutOfMaxReceiveTimesException(String message) {
        super(message);
    }

    public OutOfMaxReceiveTimesException(Throwable cause) {
        super(cause);
    }

    public OutOfMaxReceiveTimesException(String message, Throwable cause) {
        super(message, cause);
    }

}
