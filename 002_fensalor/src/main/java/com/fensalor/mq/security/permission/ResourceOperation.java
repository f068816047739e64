/*
 * Immutable, serializable key naming one operation: a method applied to a destination of a given
 * type. equals and hashCode both use all three fields, so instances can serve as keys in
 * hash-based collections.
 */
package com.fensalor.mq.security.permission;

import com.fensalor.mq.config.resource.DestType;

import java.io.Serializable;

public final class ResourceOperation implements Serializable{
    private static final long serialVersionUID = 8354596597025388870L;
    private final String dest;
    private final String method;
    private final DestType type;

    /**
     * Package-private, so only code in this package can create instances. No null check is made
     * here, yet equals and hashCode dereference every field, so all three must be non-null.
     */
    ResourceOperation(String dest, String method, DestType type) {
        this.dest = dest;
        this.method = method;
        this.type = type;
    }
    public String getDest() {
        return dest;
    }
    public String getMethod() {
        return method;
    }
    public DestType getDestType(){
        return type;
    }

    public boolean equals(Object obj){
        // A null argument fails the instanceof test, so it returns false rather than throwing.
        if(!(obj instanceof ResourceOperation)){
            return false;
        }
        if(obj == this){
            return true;
        }
        ResourceOperation other = (ResourceOperation)obj;
        if(!type.equals(other.type)) return false;
        if(!dest.equals(other.dest)) return false;
        if(!method.equals(other.method)) return false;
        return true;
    }

    public int hashCode() {
        // The sum of the three field hashes. Equal objects have equal fields and therefore equal
        // sums, which keeps this consistent with equals.
        return dest.hashCode() + method.hashCode() + type.hashCode();
    }
}
