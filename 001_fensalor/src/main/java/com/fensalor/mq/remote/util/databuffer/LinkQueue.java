/*
 * Doubly linked list whose links live in the entries, so an entry can be in one queue at a time.
 * Inside a queue the end links are null, while a removed entry is reset to point at itself. add
 * and remove relink first, then call entryAppended or entryRemoved, which subclasses override to
 * keep running totals. The queue is itself a LinkEntry, so queues can be queued, as
 * BlockQueueQueue does.
 */
package com.fensalor.mq.remote.util.databuffer;

import com.fensalor.mq.remote.Env;

public class LinkQueue<T extends LinkEntry> extends LinkEntry implements IReleaseable {
    public static final boolean DEBUG = false;
    public static final boolean SYNC = true;

    T first;
    T last;

    /**
     * count is kept only by the two hooks, so overrides must call super.
     */
    int count = 0;

    public boolean isEmpty() {
        return first == null;
    }

    /**
     * Checks that both ends are null together, that each link is mirrored by its neighbour, and
     * that the walk length equals count.
     */
    protected void checkValid() {
        if (first == null) {
            Env.assertThat(last == null);
        }
        if (last == null) {
            Env.assertThat(first == null);
        }
        int s = 0;
        for (LinkEntry entry = first; entry != null; entry = entry.next) {
            s++;
            if (entry.prev == null) {
                Env.assertThat(entry == first);
            } else {
                Env.assertThat(entry.prev.next == entry);
            }
            if (entry.next == null) {
                Env.assertThat(entry == last);
            } else {
                Env.assertThat(entry.next.prev == entry);
            }
        }
        Env.assertThat(s == count);
    }

    public void addFirst(T entry) {
        if (first == null) {
            first = last = entry;
            entry.prev = entry.next = null;
        } else {
            entry.prev = null;
            entry.next = first;
            first.prev = entry;
            first = entry;
        }
        entryAppended(entry);
    }

    public void addLast(T entry) {
        if (last == null) {
            last = first = entry;
            entry.prev = entry.next = null;
        } else {
            entry.next = null;
            entry.prev = last;
            last.next = entry;
            last = entry;
        }
        entryAppended(entry);
    }

    /**
     * Removes from the front until empty, releasing each entry that implements IReleaseable.
     */
    @Override
    public void release() {
        for (;;) {
            T entry = removeFirst();
            if (entry == null) {
                break;
            }
            if (entry instanceof IReleaseable) {
                ((IReleaseable) entry).release();
            }
        }
    }

    public T getFirst() {
        return first;
    }

    public T getLast() {
        return last;
    }

    /**
     * Returns null on an empty queue.
     */
    public T removeFirst() {
        if (first == null) {
            return null;
        }
        LinkEntry entry = first;
        first = (T) first.next;
        if (first == null) {
            last = null;
        } else {
            first.prev = null;
        }
        // free runs before entryRemoved, so the hook sees an entry already unlinked.
        entry.free();
        entryRemoved((T) entry);
        return (T) entry;
    }

    public T removeLast() {
        if (last == null) {
            return null;
        }
        LinkEntry entry = last;
        last = (T) last.prev;
        if (last == null) {
            first = null;
        } else {
            last.next = null;
        }
        entry.free();
        entryRemoved((T) entry);
        return (T) entry;
    }

    protected void entryRemoved(T entry) {
        count--;
    }

    protected void entryAppended(T entry) {
        count++;
    }
}
