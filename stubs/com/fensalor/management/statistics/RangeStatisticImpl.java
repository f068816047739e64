// Stand-in for the host application server's class com.fensalor.management.statistics.RangeStatisticImpl:
// a JSR-77 current value with its high and low water marks.
package com.fensalor.management.statistics;

import javax.management.j2ee.statistics.RangeStatistic;

public class RangeStatisticImpl extends StatisticImpl implements RangeStatistic {
    private static final long serialVersionUID = 1L;

    private long current, high, low;

    public RangeStatisticImpl(String name, String unit, String description) {
        super(name, unit, description);
    }

    public long getCurrent() {
        return current;
    }

    public long getHighWaterMark() {
        return high;
    }

    public long getLowWaterMark() {
        return low;
    }

    public void set(long value) {
        current = value;
        if (current > high)
            high = current;
        if (current < low)
            low = current;
        sampled();
    }

    public void add() {
        set(current + 1);
    }

    public void add(int n) {
        set(current + n);
    }

    public void remove() {
        set(current - 1);
    }

    public void remove(int n) {
        set(current - n);
    }

    /** Keeps the current value; the water marks start again from it. */
    public void reset() {
        high = low = current;
        restarted();
    }
}
