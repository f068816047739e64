/*
 * Defines a fixed set of serializable connection states as typesafe constants, each of which adds
 * itself to a shared list when constructed. valueOf finds a state by its string form, and values
 * returns a fresh array copied from that list.
 */
package com.fensalor.mq.routing;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConnectionState extends EnumType implements Serializable {

    private final static long serialVersionUID = -5708988960414485744L;
    
    /**
     * This list must be declared before the constants below, because static initialisers run in
     * textual order and each constructor adds to it.
     */
    private final static List<ConnectionState> values = new ArrayList<ConnectionState>();
    
    public static ConnectionState valueOf(String state) {
        for (ConnectionState cs : values) {
            if (cs.toString().equals(state))
                return cs;
		}
		// A null or unmatched name reaches here, so lookup fails loudly instead of returning null.
		throw new IllegalArgumentException(state + " is not a EnumType.");
    }
    
    public static ConnectionState[] values() {
        return values.toArray(new ConnectionState[values.size()]);
    }
    
	private ConnectionState(String name) {
        super(name);
        values.add(this); 
    }
    
    public static final ConnectionState NOT_CONNECTED = new ConnectionState("NOT_CONNECTED");
    public static final ConnectionState CONN_CLOSED = new ConnectionState("CONN_CLOSED");
    public static final ConnectionState CONN_OPENED = new ConnectionState("CONN_OPENED");
    public static final ConnectionState UNKNOWN = new ConnectionState("UNKNOWN");
}
