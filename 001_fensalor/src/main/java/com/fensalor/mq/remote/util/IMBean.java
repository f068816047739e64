/*
 * For objects that expose an MBean, giving its instance and name.
 */
package com.fensalor.mq.remote.util;

import javax.management.ObjectInstance;

public interface IMBean {
    public ObjectInstance getMBeanInstance();

    public String getMBeanName();
}
