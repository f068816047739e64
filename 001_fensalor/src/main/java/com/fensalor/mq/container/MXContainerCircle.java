/*
 * The container calls onEnter before registering and onExit after unregistering, even when
 * unregistering fails.
 */
package com.fensalor.mq.container;

/**
 * 包含MBean的容器的生命周期
 * 
 */
public interface MXContainerCircle {
    public void onEnter(MQMicroContainer container);
    public void onExit();
}
