// Stand-in for the host application server's class com.fensalor.util.Sequence:
// a doubly linked list whose elements are their own links.
package com.fensalor.util;

public class Sequence<E extends Sequence.Entry<E>> {

    public static class Entry<E extends Entry<E>> {
        Sequence<E> seq;
        E prev, next;

        public E next() {
            return next;
        }

        /** Inserts e just before this entry. */
        @SuppressWarnings("unchecked")
        public void prepend(E e) {
            e.seq = seq;
            e.prev = prev;
            e.next = (E) this;
            if (prev == null)
                seq.head = e;
            else
                prev.next = e;
            prev = e;
        }

        /** Takes this entry out of its sequence. */
        public void remove() {
            if (seq == null)
                return;
            if (prev == null)
                seq.head = next;
            else
                prev.next = next;
            if (next == null)
                seq.tail = prev;
            else
                next.prev = prev;
            prev = next = null;
            seq = null;
        }
    }

    E head, tail;

    public E first() {
        return head;
    }

    public boolean isEmpty() {
        return head == null;
    }

    public void addLast(E e) {
        e.seq = this;
        e.prev = tail;
        e.next = null;
        if (tail == null)
            head = e;
        else
            tail.next = e;
        tail = e;
    }
}
