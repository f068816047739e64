/*
 * Stores elements in an ArrayList that only synchronized add and remove touch. After each change,
 * a fresh typed array is rebuilt from the list and published through the volatile field. Readers
 * take that array without locking and always see one complete snapshot. cls is kept so each new
 * array has the element type rather than Object.
 */
package com.fensalor.mq.remote.util;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Copy-on-write list: readers get a snapshot array without locking.
 */
public class COWList<T> {

    private final ArrayList<T> list = new ArrayList<T>(4);
    private volatile T[] array;
    private final Class<T> cls;

    @SuppressWarnings("unchecked")
    public COWList(Class<T> cls) {
        this.cls = cls;
        this.array = create();
    }

    /**
     * Reads the list, so it must run under the instance lock or in the constructor.
     */
    private T[] create() {
        T[] copy = (T[]) Array.newInstance(cls, list.size());
        list.toArray(copy);
        return copy;
    }

    public synchronized void add(T o) {
        // Nulls are rejected so that every snapshot holds only non-null elements.
        if (o == null) throw new NullPointerException("listener can't is null");
        list.add(o);
        array = create();
    }

    public synchronized void remove(T o) {
        // The array is rebuilt only when an element was actually removed.
        if (o != null && list.remove(o)) {
            array = create();
        }
    }

    /**
     * The returned array is shared by every reader, so changing it would be seen by all of them.
     */
    public T[] array() {
        return array;
    }

    public T[] array(boolean copy) {
        T[] temp = array;
        // A copy is made only when asked for and the array is non-empty; the empty array holds
        // nothing to alter.
        if (temp.length > 0 && copy) {
            T[] copied = (T[]) Array.newInstance(cls, temp.length);
            System.arraycopy(temp, 0, copied, 0, temp.length);
            temp = copied;
        }
        return temp;
    }
}
