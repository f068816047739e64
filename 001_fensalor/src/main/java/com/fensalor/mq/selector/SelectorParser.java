package com.fensalor.mq.selector;

/**
 * A parser which can parse textual representations of a selector and return
 * {@link Selector} implementations, as in JMS the message selectors come across
 * in text form (SQL)
 * 
 */
public interface SelectorParser<E extends Selector<?>> {

    /**
     * @return the selector for the text
     * @throws ParseException if the text could not be parsed
     */
    E parse(String text) throws ParseException;

    /**
     * Performs validation on the text and throws a ParseException if the text
     * is not formed properly.
     * 
     */
    void validate(String text) throws ParseException;
}
