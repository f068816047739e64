package com.fensalor.mq.selector;

import com.fensalor.mq.Selectable;

import java.util.Map;

/**
 * A selector is a predicate which is applied to various kinds of things (E.g.
 * wire messages, message handles, etc.) to see which ones if any are selected
 * 
 */
public class MappedSelector<E extends Selectable> implements Selector<E> {

    private final Selector<Map<String, Object>> selector;

    private final String expression;

    public MappedSelector(Selector<Map<String, Object>> selector, String expression) {
        this.selector = selector;
        this.expression = expression;
    }

    /**
     * Selects every element whatever the SQL says; the text is kept only for getExpression.
     */
    public MappedSelector(String sql) {
        this.selector = SelectorUtils.alwaysSelectedSelector();
        this.expression = sql;
    }

    public String getExpression() {
        return this.expression;
    }

    /**
     * Final so subclasses cannot bypass the conversion through toMap.
     */
    public final boolean isSelected(E e) {
        // A null selector means nothing is selected, which is the opposite of the constructor that
        // takes only SQL.
        if (selector == null) {
            return false;
        }
        return selector.isSelected(e.toMap());
    }

    public Selector<Map<String, Object>> getAdaptedSelector() {
        return this.selector;
    }
}
