// Stand-in for the host application server's class com.fensalor.management.statistics.TimeStatisticImpl:
// a JSR-77 timing: how many, and the shortest, longest and total time.
package com.fensalor.management.statistics;

import javax.management.j2ee.statistics.TimeStatistic;

public class TimeStatisticImpl extends StatisticImpl implements TimeStatistic {
    private static final long serialVersionUID = 1L;

    private long count, min, max, total;

    public TimeStatisticImpl(String name, String unit, String description) {
        super(name, unit, description);
    }

    public long getCount() {
        return count;
    }

    public long getMinTime() {
        return min;
    }

    public long getMaxTime() {
        return max;
    }

    public long getTotalTime() {
        return total;
    }

    public void addTime(long time) {
        if (count == 0 || time < min)
            min = time;
        if (count == 0 || time > max)
            max = time;
        count++;
        total += time;
        sampled();
    }

    public void reset() {
        count = min = max = total = 0;
        restarted();
    }
}
