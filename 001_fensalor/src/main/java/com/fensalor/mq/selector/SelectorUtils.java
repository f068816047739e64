package com.fensalor.mq.selector;

import com.fensalor.mq.message.MessageHandle;

/**
 * Selector utilities
 * 
 */
public final class SelectorUtils {

    /** This selector selects all the {@link MessageHandle}s that have expired */
    public final static Selector<MessageHandle> DEAD_MSG_SELECTOR = new Selector<MessageHandle>() {

        public boolean isSelected(MessageHandle m) {
            // Uses <=, so a message whose expiration equals the current time already counts as
            // expired.
            return m.getExpiration() <= System.currentTimeMillis();
        }
    };

    /** @return A {@link Selector} that selects everything */
    public final static <T> Selector<T> alwaysSelectedSelector() {
        // An unchecked cast is safe here because the selector never looks at its argument.
        return (Selector<T>) ALWAYS_SELECTED_SELECTOR;
    }

    /**
     * Not final, so reassigning it would change what alwaysSelectedSelector() returns everywhere.
     */
    public static Selector<Object> ALWAYS_SELECTED_SELECTOR = new Selector<Object>() {

        public boolean isSelected(Object obj) {
            return true;
        }
    };
}
