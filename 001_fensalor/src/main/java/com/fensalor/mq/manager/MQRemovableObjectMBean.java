/*
 * Management view of a removable object: removal plus whether it succeeded.
 */
package com.fensalor.mq.manager;

import com.fensalor.mq.container.Removable;

public interface MQRemovableObjectMBean extends MQManagedObjectMBean,
        Removable {

    boolean isRemoved();
}
