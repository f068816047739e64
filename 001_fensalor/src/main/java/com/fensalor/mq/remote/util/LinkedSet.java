/*
 * An intrusive doubly linked list of LinkedEntry nodes that shares its lock through SyncObject.
 * Each entry records the set it belongs to. That field drives membership checks and makes adding
 * an already-linked entry a no-op. Removing an entry clears its set, prev and next fields. The
 * traversal methods walk from a given entry and can wrap around at either end.
 */
package com.fensalor.mq.remote.util;

public class LinkedSet<T> extends SyncObject {
    protected LinkedEntry<T> first = null;
    protected LinkedEntry<T> last = null;
    protected int size = 0;

    public LinkedSet(Object lockHolder) {
        super(lockHolder);
    }

    /**
     * Read without taking the lock, as is isEmpty, so the value may be stale while another thread
     * is changing the list.
     */
    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return first == null;
    }

    public LinkedEntry<T> removeFirst() {
        sync.lock();
        try {
            LinkedEntry<T> entry = first;
            if (entry != null) {
                this.first = first.next;
                if (this.first != null) {
                    this.first.prev = null;
                } else {
                    this.last = null;
                }
                // Clearing set and links means contains() now returns false for the entry, and the
                // entry no longer points into the list.
                entry.set = null;
                entry.prev = entry.next = null;
                size--;
            }
            return entry;
        } finally {
            sync.unlock();
        }
    }

    public LinkedEntry<T> removeLast() {
        sync.lock();
        try {
            LinkedEntry<T> entry = last;
            if (this.last != null) {
                this.last = last.prev;
                if (this.last != null) {
                    this.last.next = null;
                } else {
                    this.first = null;
                }
                entry.set = null;
                entry.prev = entry.next = null;
                size--;
            }
            return entry;
        } finally {
            sync.unlock();
        }
    }

    public void addFirst(LinkedEntry<T> entry) {
        sync.lock();
        try {
            assert entry != null;
            // Adding an entry that is already in this set changes nothing and leaves size
            // unchanged.
            if (entry.set == this) {
                return;
            }
            if (this.first == null) {
                this.last = entry;
                this.first = entry;
                entry.next = entry.prev = null;
            } else {
                entry.next = first;
                this.first.prev = entry;
                this.first = entry;
                entry.prev = null;
            }
            entry.set = this;
            size++;
        } finally {
            sync.unlock();
        }
    }
    
    /**
     * Throws Error when size and the end pointers disagree. A size of zero requires both first and
     * last to be null, and any other size requires both to be set.
     */
    public void checkValid() {
        if(size==0) {
            if(first != null || last != null) {
                throw new Error();
            }
        } else {
            if(first == null || last == null) {
                throw new Error();
            }
        }
    }

    public void addLast(LinkedEntry<T> entry) {
        sync.lock();
        try {
            if (entry.set == this) {
                return;
            }
            if (this.last == null) {
                this.last = entry;
                this.first = entry;
                entry.next = entry.prev = null;
            } else {
                entry.prev = this.last;
                this.last.next = entry;
                this.last = entry;
                entry.next = null;
            }
            entry.set = this;
            size++;
        } finally {
            sync.unlock();
        }
    }

    public boolean contains(LinkedEntry<T> entry) {
        return entry.set == this;
    }

    /**
     * An entry not in this set is ignored. An entry that is both first and last is handled by the
     * first branch, which also clears last.
     */
    public void remove(LinkedEntry<T> entry) {
        sync.lock();
        try {
            if (entry.set != this) {
                return;
            }

            if (entry == this.first) {
                this.first = entry.next;
                if (this.first != null) {
                    this.first.prev = null;
                } else {
                    this.last = null;
                }

            } else if (entry == last) {
                this.last = entry.prev;
                if (this.last != null) {
                    this.last.next = null;
                }
            } else {
                // A middle entry always has both neighbours, so both links can be spliced
                // directly.
                entry.prev.next = entry.next;
                entry.next.prev = entry.prev;
            }
            entry.set = null;
            entry.prev = entry.next = null;
            size--;

        } finally {
            sync.unlock();
        }
    }

    public LinkedEntry<T> first() {
        sync.lock();
        try {
            return first;
        } finally {
            sync.unlock();
        }
    }

    public LinkedEntry<T> last() {
        sync.lock();
        try {
            return last;
        } finally {
            sync.unlock();
        }
    }

    /**
     * Steps forward until it reaches an entry that belongs to this set, or the end. With cycle
     * true, running off the end wraps to first. For example, next(last, true) returns first, and
     * next(null, true) also returns first.
     */
    public LinkedEntry<T> next(LinkedEntry<T> entry, boolean cycle) {
        sync.lock();
        try {
            for (; entry != null;) {
                entry = entry.next;
                if (entry == null || entry.set == this) {
                    break;
                }
            }
            if (entry == null && cycle) {
                entry = this.first;
            }
            return entry;

        } finally {
            sync.unlock();
        }
    }

    /**
     * Mirror of next: steps backward, and with cycle true it wraps from the start to last.
     */
    public LinkedEntry<T> prev(LinkedEntry<T> entry, boolean cycle) {
        sync.lock();
        try {
            for (; entry != null;) {
                entry = entry.prev;
                if (entry == null || entry.set == this) {
                    break;
                }
            }
            if (entry == null && cycle) {
                entry = this.last;
            }
            return entry;
        } finally {
            sync.unlock();
        }
    }

}
