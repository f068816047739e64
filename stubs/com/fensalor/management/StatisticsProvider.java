// Stand-in for the host application server's interface com.fensalor.management.StatisticsProvider:
// an object that reports JSR-77 statistics.
package com.fensalor.management;

import javax.management.j2ee.statistics.Stats;

public interface StatisticsProvider {
    Stats getStats();
}
