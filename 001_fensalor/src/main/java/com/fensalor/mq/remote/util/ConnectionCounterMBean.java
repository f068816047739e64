/*
 * Management view of a connection's statistics, implemented by ConnectionCounter. It exposes
 * start, end and established times, first and last input and output times, byte and message
 * totals, per-second rates, and readable strings for each time.
 */
package com.fensalor.mq.remote.util;

public interface ConnectionCounterMBean {

    /**
     * Times are epoch milliseconds.
     */
    public long getStartTime();

    /**
     * In ConnectionCounter, this is the current time while the connection has not been stopped.
     */
    public long getEndTime();

    public long getEstablishedTime();

    public long getFirstInputTime();

    public long getFirstOutputTime();

    public long getLastInputTime();

    public long getLastOutputTime();

    public long getInputBytes();

    public long getOutputBytes();

    /**
     * bytes per second
     */
    public long getInputBytesCurrentPerSecond();

    /**
     * Same unit as the input rate.
     */
    public long getOutputBytesCurrentPerSecond();

    /**
     * Averages are the total divided by the whole established time; the Current rates come from
     * each IOCounter.
     */
    public long getInputBytesAvePerSecond();

    public long getOutputBytesAvePerSecond();

    /**
     * Message counts, as opposed to the byte totals above.
     */
    public long getInputCount();

    public long getOutputCount();

    public long getInputCountCurrentPerSecond();

    public long getOutputCountCurrentPerSecond();

    public long getInputCountAvePerSecond();

    public long getOutputCountAvePerSecond();

    public boolean isEstablished();

    /* 纯时间字符串 */

    public String getStartTimeString();

    /**
     * In ConnectionCounter, formatted as yyyy-MM-dd HH:mm:ss.
     */
    public String getEndTimeString();

    /**
     * In ConnectionCounter, a duration in hhhh:mm:ss form.
     */
    public String getEstablishedTimeString();

    public String getFirstInputTimeString();

    public String getFirstOutputTimeString();

    public String getLastInputTimeString();

    public String getLastOutputTimeString();

}
