/*
 * Managed object that can be removed once. remove runs the removeService hook, which subclasses
 * override, and records success in a flag that isRemoved reports.
 */
package com.fensalor.mq.manager;

import com.fensalor.util.StringManager;

import javax.management.ObjectName;

public class MQRemovableObject extends MQManagedObject
              implements MQRemovableObjectMBean {

    private static StringManager sm = StringManager.getManager();

    private boolean removed = false;

    public MQRemovableObject(String type, String name, ObjectName parent) {
        super(type, name, parent);
    }

    public MQRemovableObject(String type, String name) {
        super(type, name);
    }

    public MQRemovableObject(String type, String subtype,
                             String name, ObjectName parent) {
        super(type, subtype, name, parent);
    }

    public MQRemovableObject(String type, String subtype, String name) {
        super(type, subtype, name);
    }

    /**
     * Synchronized on the same monitor as start, stop, init and destroy, so removal never overlaps
     * them or a second remove.
     */
    @Override
    public synchronized void remove() throws Exception {
        // Avoid removing twice.
        if (removed) {
            return;
        }
        log.debug(sm.get("service.remove"));
        try {
            removeService();
        } catch (Exception e) {
            // Mark as failed
            state = 4;
            stateChanged();
            log.warning(sm.get("service.remove.failed"), e);
            // The failure is logged but not rethrown, the state is left Failed and removed stays
            // false, so a later remove call runs removeService again.
            return;
        }
        removed = true;
        log.info(sm.get("service.remove.succeed"));
    }

    protected void removeService() throws Exception {
    }

    @Override
    public boolean isRemoved() {
        return removed;
    }
}
