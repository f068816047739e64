// Stand-in for the host application server's class com.fensalor.management.statistics.CountStatisticImpl:
// a JSR-77 count.
package com.fensalor.management.statistics;

import javax.management.j2ee.statistics.CountStatistic;

public class CountStatisticImpl extends StatisticImpl implements CountStatistic {
    private static final long serialVersionUID = 1L;

    private long count;

    public CountStatisticImpl(String name, String unit, String description) {
        super(name, unit, description);
    }

    public long getCount() {
        return count;
    }

    public void add() {
        add(1);
    }

    public void add(int n) {
        count += n;
        sampled();
    }

    public void set(long value) {
        count = value;
        sampled();
    }

    /** Back to zero, counting from now. */
    public void reset() {
        count = 0;
        restarted();
    }
}
