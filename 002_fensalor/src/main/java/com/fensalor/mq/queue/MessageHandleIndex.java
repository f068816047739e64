/*
 * Keeps a queue's message handles in a sorted set, whose order decides which handle first()
 * returns. The constructor picks one of two comparators. The dynamic one lets priority offset a
 * handle's timestamp by a fixed window; the static one ranks by priority, then by timestamp. Both
 * fall back to the uid as a final tie-break. The set is wrapped by
 * Collections.synchronizedSortedSet, and each Collection method forwards to that wrapper.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.message.MessageHandle;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class MessageHandleIndex implements Collection<MessageHandle> {

    private final SortedSet<MessageHandle> index;

    MessageHandleIndex(boolean isDynamicPriority, int window) {
        SortedSet<MessageHandle> messages;
        if (isDynamicPriority) {
            messages = new TreeSet<MessageHandle>(new MessageComparatorDynamicPriority(window));
        } else {
            messages = new TreeSet<MessageHandle>(new MessageComparatorStaticPriority());
        }
        // Only the wrapper is kept, so every forwarded call goes through its lock on the single
        // TreeSet chosen above.
        index = Collections.synchronizedSortedSet(messages);
    }

    private static class MessageComparatorDynamicPriority implements Comparator<MessageHandle> {

        private int threshold;

        MessageComparatorDynamicPriority(int window) {
            // One priority level is worth window*1000 timestamp units. Example: window 5 gives
            // threshold 5000. A handle with priority 2 and timestamp 100000 gets key 90000, so it
            // sorts before a priority-0 handle stamped 95000, whose key is 95000.
            this.threshold = window * 1000;
        }

        @Override
        public int compare(final MessageHandle m1, final MessageHandle m2) {
            if (m1 == m2) {
                return 0;
            }
            long a = m1.getTimestamp() - m1.getPriority() * threshold;
            long b = m2.getTimestamp() - m2.getPriority() * threshold;
            // Distinct handles must never compare as 0. Otherwise the TreeSet would treat the
            // second one as a duplicate, and add would return false.
            if (a != b) {
                return (a > b) ? 1 : -1;
            }
            // Just an additional differentiation to prevent lookup aliases.
            return m1.getUid().compareTo(m2.getUid());
        }
    }

    private static class MessageComparatorStaticPriority implements Comparator<MessageHandle> {

        @Override
        public int compare(final MessageHandle m1, final MessageHandle m2) {
            if (m1 == m2) {
                return 0;
            }
            if (m1.getPriority() != m2.getPriority()) {
                // Higher priority sorts first: returning 1 when m1's priority is lower places m1
                // after m2. Equal priorities fall through so that the older timestamp comes first.
                return m1.getPriority() < m2.getPriority() ? 1 : -1;
            }
            if (m1.getTimestamp() != m2.getTimestamp()) {
                return (m1.getTimestamp() > m2.getTimestamp()) ? 1 : -1;
            }
            // Just an additional differentiation to prevent lookup aliases.
            return m1.getUid().compareTo(m2.getUid());
        }
    }

    @Override
    public boolean add(MessageHandle messageHandle) {
        return index.add(messageHandle);
    }

    @Override
    public boolean addAll(Collection<? extends MessageHandle> c) {
        return index.addAll(c);
    }

    @Override
    public void clear() {
        index.clear();
    }

    @Override
    public boolean contains(Object o) {
        // TreeSet decides membership with the comparator, not equals, so contains and remove match
        // a handle by its priority, timestamp and uid at the moment of lookup.
        return index.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return index.containsAll(c);
    }

    @Override
    public boolean isEmpty() {
        return index.isEmpty();
    }

    @Override
    public Iterator<MessageHandle> iterator() {
        // As documented for Collections.synchronizedSortedSet, the returned iterator is not
        // guarded by the wrapper's lock.
        return index.iterator();
    }

    @Override
    public boolean remove(Object o) {
        return index.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return index.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return index.retainAll(c);
    }

    @Override
    public int size() {
        return index.size();
    }

    @Override
    public Object[] toArray() {
        return index.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return index.toArray(a);
    }

    /**
     * Returns the head of the ordering. SortedSet.first throws NoSuchElementException when the
     * index is empty.
     */
    public MessageHandle first() {
        return index.first();
    }

    /**
     * Returns the comparator chosen in the constructor. The cast is needed because
     * SortedSet.comparator is typed Comparator<? super E>.
     */
    public Comparator<MessageHandle> comparator() {
        @SuppressWarnings("unchecked")
        final Comparator<MessageHandle> ret = (Comparator<MessageHandle>) index.comparator();
        return ret;
    }
}
