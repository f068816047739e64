/*
 * Identifier type whose only members redeclare equals and hashCode; unless an implementation
 * overrides them, Object's identity comparison applies.
 */
package com.fensalor.mq.transaction;

public interface TransactionId {
    @Override
    public boolean equals(Object obj);

    @Override
    public int hashCode();
}
