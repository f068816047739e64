/*
 * Link fields for intrusive lists; an entry pointing to itself both ways is not in any LinkQueue.
 */
package com.fensalor.mq.remote.util.databuffer;

public class LinkEntry {
    LinkEntry prev = this;
    LinkEntry next = this;

    void free() {
        prev = this;
        next = this;
    }

    boolean isFree() {
        return prev == this && next == this;
    }
}
