/*
 * Progress callback; getInterval gives, in milliseconds, how often FileOperator calls stats.
 */
package com.fensalor.mq.file.client;

public interface IFileOptListener<T extends FileOptResult> {

    void setInterval(int interval);

    int getInterval();
    /**
     * 文件操作进度回调方法
     *
     * @param speedPerSecond 当前的传输速度, 单位是字节/秒
     */
    void stats(T optStat, long speedPerSecond);
}
