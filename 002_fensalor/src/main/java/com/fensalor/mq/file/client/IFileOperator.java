/*
 * Contract for a file-transfer operation that can be throttled, tuned for threads, buffer size and
 * check interval, observed through a progress listener, and cancelled or closed; FileOperator
 * implements everything except isRedeliver and getCurrentStat.
 */
package com.fensalor.mq.file.client;

public interface IFileOperator<T extends FileOptResult> {

    public void cancel();

    boolean isRedeliver();

    T getCurrentStat() throws ReceiveFileException;

    void setFileListener(IFileOptListener<T> optListener);

    void cancelFileListener();

    void cancelSpeedCtrl();

    void setSpeed(long speedPerSecond);

    long getSpeed();

    void close();

    int getThreadNum();

    void setThreadNum(int threadNum);

    int getSpeedCheckInterval();

    void setSpeedCheckInterval(int speedCheckInterval);

    int getIOBufferSize();

    void setIOBufferSize(int ioBufferSize);
}
