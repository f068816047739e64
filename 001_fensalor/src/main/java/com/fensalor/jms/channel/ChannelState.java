/*
 * Defines a fixed set of channel states, STARTED and STOPED, as EnumType instances that register
 * themselves in a static list; valueOf and values read that list, so lookup by name works without
 * a Java enum.
 */
package com.fensalor.jms.channel;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * State of a server channel.
 */
public class ChannelState extends EnumType implements Serializable {
    private static final long serialVersionUID = -3482257990256733140L;

    /**
     * This list must be declared before STARTED and STOPED, because static initializers run in
     * source order and each constant's constructor adds itself here.
     */
    private static final List<ChannelState> values = new ArrayList<ChannelState>();

    private ChannelState(String name) {
        super(name);
        values.add(this);
    }

    /**
     * Linear search by the name given to the constructor; an unknown or null name matches nothing
     * and ends in IllegalArgumentException.
     */
    public static ChannelState valueOf(String name) {
        for (ChannelState type : values)
            if (type.toString().equals(name))
                return type;

        throw new IllegalArgumentException(name + " is not a EnumType.");
    }

    public static ChannelState[] values() {
        // Returns a new array on each call, so changing it leaves the registered list untouched.
        return values.toArray(new ChannelState[values.size()]);
    }

    public static final ChannelState STARTED = new ChannelState("STARTED");
    public static final ChannelState STOPED = new ChannelState("STOPED");
}
