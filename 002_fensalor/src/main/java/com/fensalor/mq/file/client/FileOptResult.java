/*
 * Serializable progress and result record passed from operators to listeners. The base holds bytes
 * processed so far and any failure, while subclasses describe the file and say whether the
 * operation has finished.
 */
package com.fensalor.mq.file.client;

import com.fensalor.util.Uuid;

import java.io.Serializable;

/**
 * 各类文件操作完成后, 操作相应的info统计, 实现统计接口
 */
public abstract class FileOptResult implements Serializable{

    private static final long serialVersionUID = -2461823119879971885L;

    /**
     * FileOperator's monitor overwrites this with the cumulative byte count on each report.
     */
    protected long optSize;

    protected Throwable exception;

    protected FileOptResult() { }

    public long getOptSize() {
        return optSize;
    }

    public void setOptSize(long optSize) {
        this.optSize = optSize;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public abstract String getFileName();

    public abstract long getFileSize();

    public abstract Uuid getFileUuid();

    public abstract boolean isFinished();
}
