/*
 * Implemented by objects that report statistics through the J2EE management Stats type.
 */
package com.fensalor.mq.manager;

import javax.management.j2ee.statistics.Stats;

public interface StatisticsProvider {

    Stats getStats();
}
