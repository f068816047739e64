/*
 * The container calls either callback for a name only when accept returns true for it.
 */
package com.fensalor.mq.container;

import javax.management.ObjectName;

public interface RegistrationListener {
    public void onRegisterMBean(ObjectName name);
    public void onUnRegisterMBean(ObjectName name);
    public boolean accept(ObjectName name);
}
