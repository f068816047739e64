/*
 * Base for service MBeans; getParent always names the service manager, whatever parent a
 * constructor received, so services sit under it in the naming chain.
 */
package com.fensalor.mq.manager;

import com.fensalor.mq.server.MQServiceMBean;
import com.fensalor.mq.server.MQServiceManagerMBean;

import javax.management.ObjectName;

public abstract class MQService extends MQManagedObject implements MQServiceMBean {

    private static final long serialVersionUID = -608354197825186957L;

    /**
     * Hides the inherited MQ_TYPE; the one-argument constructor uses this value as the type.
     */
    public static String MQ_TYPE = "MQService";

    public MQService(String type, String name, ObjectName parent) {
	super(type, name, parent);
    }

    public MQService(String type, String name) {
	super(type, name);
    }

    @Override
    public ObjectName getParent() {
        return MQServiceManagerMBean.OBJECT_NAME;
    }

    public MQService(String name) {
	super(MQ_TYPE, name);
    }
}
