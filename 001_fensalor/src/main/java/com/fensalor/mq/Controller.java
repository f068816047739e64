/*
 * Contract for a component that starts, stops and reports whether it runs.
 */
package com.fensalor.mq;

public interface Controller {
    public void start();
    public void stop();
    public boolean isStart();
}
