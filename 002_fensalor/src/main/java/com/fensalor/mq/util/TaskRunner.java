package com.fensalor.mq.util;

/**
 * 任务线程接口
 *
 */
public interface TaskRunner {

    /**
     * 唤醒
     *
     * @throws java.lang.InterruptedException
     */
    public void wakeup() throws InterruptedException;

    /**
     * 关闭
     *
     * @throws InterruptedException
     */
    public void shutdown() throws InterruptedException;

    /**
     * 关闭
     *
     * @param timeout
     * @throws InterruptedException
     */
    public void shutdown(long timeout) throws InterruptedException;

}
