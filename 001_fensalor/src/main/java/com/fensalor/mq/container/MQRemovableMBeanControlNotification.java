/*
 * A notification subtype that adds two type-string constants for the removing and removed states.
 * Its constructor only forwards the type, source and timestamp.
 */
package com.fensalor.mq.container;

public class MQRemovableMBeanControlNotification extends MQMBeanControlNotification {
    private static final long serialVersionUID = 3011457052762978650L;
    public static final String REMOVING_NOTIFICATION = "fensalor.mq.state.removing";
    public static final String REMOVED_NOTIFICATION = "fensalor.mq.state.removed";

    public MQRemovableMBeanControlNotification(String type, Object source, long timeStamp) {
        super(type, source, timeStamp);
    }

}
