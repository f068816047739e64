/*
 * Applies a map-based selector to wire messages by giving the wrapped selector each message's map
 * form, and keeps the selector text alongside.
 */
package com.fensalor.mq.selector;

import com.fensalor.mq.message.WireMessage;

import java.util.Map;

/**
 * @see Selector
 */
public class MessageSelector extends MappedSelector<WireMessage> {

    /**
     * @param mappedSelector
     * @param sql
     */
    public MessageSelector(Selector<Map<String, Object>> mappedSelector,
                              String sql) {
        super(mappedSelector, sql);
    }
}
