package com.fensalor.mq.selector;

import com.fensalor.mq.message.WireMessage;

/**
 * Implementor of JMS Message Selection
 *
 */
public class JMSMessageSelector {

    /**
     * Given a message test to see if it is selected or not
     * @param m
     * @return T - if the message was matched by the selector
     */
    public boolean isSelected(WireMessage m) {
        // Always returns false, so no message is ever selected through this class.
        return false;
    }

    public String getExpression() {
        // There is no expression to report, so this is always null.
        return null;
    }
}
