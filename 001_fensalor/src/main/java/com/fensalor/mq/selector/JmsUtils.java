/*
 * Builds JMS message selectors from selector text with an AST-based parser, and checks server
 * replies. createMessageSelector and getSelectorParser share one parser built at class load, while
 * createSelectorParser returns a new parser on each call. checkReply turns a null reply into a JMS
 * IllegalStateException and otherwise casts the reply to the caller's expected type.
 */
package com.fensalor.mq.selector;

import com.fensalor.mq.selector.ast.ASTBasedMessageSelectorParser;
import com.fensalor.mq.selector.parser.JmsIdentifierFactory;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.StringUtils;

import javax.jms.JMSException;

/**
 * JMS utilities
 */
public final class JmsUtils {

    public static final String DEFAULT_SELECTOR_PARSER_TYPE = "AST";

    private static final SelectorParser<MessageSelector> parser;

    static {
        SelectorParser sp = new ASTBasedMessageSelectorParser(new JmsIdentifierFactory());
        parser = (SelectorParser<MessageSelector>) sp;
    }

    public static final SelectorParser<MessageSelector> createSelectorParser(String type) {
        // Any type other than exactly "AST", null included, returns null.
        SelectorParser<MessageSelector> parser = null;
        if ("AST".equals(type)) {
            parser = new ASTBasedMessageSelectorParser(new JmsIdentifierFactory());
        }
        return parser;
    }

    public static final SelectorParser<MessageSelector> createSelectorParser() {
        return JmsUtils.createSelectorParser("AST");
    }

    public static <T extends ProtocolUnit> T checkReply(ProtocolUnit reply) throws JMSException {
        if (reply == null) {
            throw new javax.jms.IllegalStateException("can not get a correct reply from server, it might throw some exceptions.");
        }
        return (T) reply;
    }

    public static final SelectorParser<MessageSelector> getSelectorParser() {
        return parser;
    }

    public static final MessageSelector createMessageSelector(String expression) throws ParseException {
        // Expressions that StringUtils counts as empty skip validation and go straight to parse.
        if (!StringUtils.isEmpty(expression)) {
            parser.validate(expression);
        }
        return parser.parse(expression);
    }
}
