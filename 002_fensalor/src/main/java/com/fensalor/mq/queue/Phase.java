/*
 * Fixed set of transaction phases, each with a byte id for storage and a name. valueOf(byte) and
 * valueOf(String) map stored values back to the shared constants.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Phase extends EnumType implements Serializable {
    private static final long serialVersionUID = 4933082220367225163L;

    byte id;

    /**
     * Declared before the constants so it is already initialised when each constructor appends
     * itself. values() therefore lists the phases in declaration order.
     */
    private static final List<Phase> values = new ArrayList<Phase>();

    private Phase(byte id, String name) {
        super(name);
        this.id = id;
        values.add(this);
    }

    static Phase valueOf(byte id) {
        switch (id) {
            case 0:
                return OPERATE;
            case 1:
                return PREPARING;
            case 2:
                return PREPARED;
            case 3:
                return COMMITING;
            case 4:
                return COMMITED;
            // Any byte other than 0 to 4 maps to IN_DOUBT, and that includes IN_DOUBT's own id of
            // -1.
            default:
                return IN_DOUBT;
        }
    }

    public static Phase valueOf(String name) {
        for (Phase m : values) {
            if (m.toString().equals(name)) return m;
        }
        // Names are matched exactly against toString, so an unknown or differently cased name
        // throws.
        throw new IllegalArgumentException(name + " is not a EnumType.");
    }

    public static Phase[] values() {
        return values.toArray(new Phase[values.size()]);
    }

    public static final Phase OPERATE = new Phase((byte) 0, "OPERATE");

    public static final Phase PREPARING = new Phase((byte) 1, "PREPARING");

    public static final Phase PREPARED = new Phase((byte) 2, "PREPARED");

    public static final Phase COMMITING = new Phase((byte) 3, "COMMITING");

    public static final Phase COMMITED = new Phase((byte) 4, "COMMITED");

    public static final Phase IN_DOUBT = new Phase((byte) -1, "IN_DOUBT");

}
