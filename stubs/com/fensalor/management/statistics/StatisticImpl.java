// Part of the stand-ins for the host application server's statistics classes
// (com.fensalor.management.statistics): what every JSR-77 statistic carries.
package com.fensalor.management.statistics;

import java.io.Serializable;

import javax.management.j2ee.statistics.Statistic;

abstract class StatisticImpl implements Statistic, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String unit;
    private final String description;
    long startTime;
    long lastSampleTime;

    StatisticImpl(String name, String unit, String description) {
        this.name = name;
        this.unit = unit;
        this.description = description;
        this.startTime = this.lastSampleTime = System.currentTimeMillis();
    }

    void sampled() {
        lastSampleTime = System.currentTimeMillis();
    }

    void restarted() {
        startTime = lastSampleTime = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastSampleTime() {
        return lastSampleTime;
    }
}
