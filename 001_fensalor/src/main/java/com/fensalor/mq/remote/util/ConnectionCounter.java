/*
 * Tracks one connection's lifetime and traffic. Two IOCounters hold the input and output totals,
 * first and last times and current rates. start_time and end_time bound the connection. Averages
 * are the totals per millisecond of established time, scaled to per second. An end_time of 0 means
 * the connection has not been stopped, so the end-based values use the current time. Times are
 * also formatted as strings for the MBean view.
 */
package com.fensalor.mq.remote.util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectionCounter extends SyncObject implements ConnectionCounterMBean, Serializable {

    private static final long serialVersionUID = -3540576362670335750L;
    protected long start_time;
    /**
     * Zero means stop_counter has not been called since the last start.
     */
    protected long end_time = 0;
    protected final IOCounter input;
    protected final IOCounter output;

    public ConnectionCounter(Object sync_obj) {
        super(sync_obj);
        start_time = System.currentTimeMillis();
        input = new IOCounter();
        output = new IOCounter();
    }

    public ConnectionCounter() {
        this(null);
    }

    public IOCounter getInputCounter() {
        return input;
    }

    public IOCounter getOutputCounter() {
        return output;
    }

    /**
     * Restarts both IOCounters and the clock and clears end_time, so a reused counter measures
     * only the new session.
     */
    public void start_couner() {
        input.start();
        output.start();
        start_time = System.currentTimeMillis();
        end_time = 0;
    }

    /**
     * Only the first stop is recorded; later calls keep that end time.
     */
    public void stop_counter() {
        if (end_time == 0) end_time = System.currentTimeMillis();
    }

    public void append_input(long bytes) {
        input.append(bytes);
    }

    public void append_output(long bytes) {
        output.append(bytes);
    }

    public long getEndTime() {
        // While not stopped, the end is the current time, so established time keeps growing.
        if (end_time == 0) return System.currentTimeMillis();
        return end_time;
    }

    public String getEndTimeString() {
        return formatDate(getEndTime());
    }

    public long getEstablishedTime() {
        return getEndTime() - getStartTime();
    }

    public String getEstablishedTimeString() {
        return formatTime(getEstablishedTime());
    }

    public long getFirstInputTime() {
        return input.getFirstTime();
    }

    public String getFirstInputTimeString() {
        return formatDate(getFirstInputTime());
    }

    public long getFirstOutputTime() {
        return output.getFirstTime();
    }

    public String getFirstOutputTimeString() {
        return formatDate(getFirstOutputTime());
    }

    public long getInputBytes() {
        return input.getTotalBytes();
    }

    public long getInputBytesAvePerSecond() {
        // Bytes per millisecond scaled to per second, e.g. 50,000 bytes over 2,500 ms gives
        // 20,000.
        return getInputBytes() * 1000 / getEstablishedTime();
    }

    public long getInputBytesCurrentPerSecond() {
        return input.getBytesPerSecond();
    }

    public long getLastInputTime() {
        return input.getLastTime();
    }

    public String getLastInputTimeString() {
        return formatDate(getLastInputTime());
    }

    public long getLastOutputTime() {
        return output.getLastTime();
    }

    public String getLastOutputTimeString() {
        return formatDate(getLastOutputTime());
    }

    public long getOutputBytes() {
        return output.getTotalBytes();
    }

    public long getOutputBytesAvePerSecond() {
        return getOutputBytes() * 1000 / getEstablishedTime();
    }

    public long getOutputBytesCurrentPerSecond() {
        return output.getBytesPerSecond();
    }

    public long getStartTime() {
        return start_time;
    }

    public String getStartTimeString() {
        return formatDate(getStartTime());
    }

    public boolean isEstablished() {
        return end_time != 0;
    }

    public long getInputCount() {
        return input.getTotalCount();
    }

    public long getInputCountAvePerSecond() {
        // Same averaging as for bytes, applied to message counts.
        return getInputCount() * 1000 / getEstablishedTime();
    }
    
    public long getInputCountCurrentPerSecond() {
        return input.getCountPerSecond();
    }

    public long getOutputCount() {
        return output.getTotalCount();
    }

    public long getOutputCountAvePerSecond() {
        return getOutputCount() * 1000 / getEstablishedTime();
    }
    
    public long getOutputCountCurrentPerSecond() {
        return output.getCountPerSecond();
    }
    
    /**
     * Prints the totals and whole-lifetime averages to standard output.
     */
    public void dump() {
        System.out.println("start time     : " + getStartTimeString());
        System.out.println("end   time     : " + getEndTimeString());
        System.out.println("est   time     : " + getEstablishedTimeString());
        System.out.println("input bytes    : " + getInputBytes());
        System.out.println("input speed    : " + getInputBytesAvePerSecond());
        System.out.println("input count    : " + getInputCount());
        System.out.println("input speed    : " + getInputCountAvePerSecond());
        System.out.println("output bytes    : " + getOutputBytes());
        System.out.println("output speed    : " + getOutputBytesAvePerSecond());
        System.out.println("output count    : " + getOutputCount());
        System.out.println("output speed    : " + getOutputCountAvePerSecond());
    }

    /**
     * A single formatter shared by every instance.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String formatDate(long date) {
        return dateFormat.format(new Date(date));
    }

    /**
     * Left-pads with zeros up to len, e.g. fixZero(7, 2) gives "07". A value already longer than
     * len is returned unchanged.
     */
    public static String fixZero(long v, int len) {
        String r = String.valueOf(v);
        while (r.length() < len)
            r = "0" + r;
        return r;
    }

    /**
     * Splits milliseconds into hours:minutes:seconds with the hours padded to 4 digits. For
     * example, 3,725,000 ms is 3725 s, giving 62 minutes, 5 seconds, then 1 hour, 2 minutes, so
     * "0001:02:05".
     */
    public static String formatTime(long milli) {
        long sec = milli / 1000;
        long sec1 = sec % 60;
        long min = sec / 60;
        long min1 = min % 60;
        long hour = min / 60;
        char dec_point = ':';
        return fixZero(hour, 4) + dec_point + fixZero(min1, 2) + dec_point + fixZero(sec1, 2);
    }
}
