/*
 * Serializable pair of a channel's JMX ObjectName and its name, so a channel list can be passed
 * across JMX without live channel objects.
 */
package com.fensalor.jms.channel;

import java.io.Serializable;

import javax.management.ObjectName;

public class JMSServerChannelSnapshot implements Serializable {

    private static final long serialVersionUID = -2833047933655858833L;
    private ObjectName objectName;
    private String name;

    public ObjectName getObjectName() {
        return objectName;
    }

    public String getName() {
        return name;
    }

    /**
     * The key argument is stored as the channel name.
     */
    public JMSServerChannelSnapshot(ObjectName objectName, String key) {
        super();
        this.objectName = objectName;
        this.name = key;
    }
}
