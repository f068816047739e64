package com.fensalor.mq.selector;

/**
 * A selector is a predicate which is applied to various kinds of things (E.g.
 * wire messages, message handles, etc.) to see which ones if any are selected
 * 
 */
public interface Selector<E> {

    /**
     * @param e
     * @return T - if the message was matched by the selector
     */
    boolean isSelected(E e);
}
