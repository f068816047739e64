/*
 * Combines several MessageCoding coders into one. Encoding runs each coder that wants the message
 * in insertion order, and decoding runs the matching coders in reverse so the last transformation
 * is undone first. needDecode matches a message only when its encoding code equals the whole
 * combined symbol.
 */
package com.fensalor.jms.message;

import com.fensalor.mq.message.MessageCoding;

import java.util.LinkedList;

import javax.jms.Message;

public class MessageCodingChain implements MessageCoding {

    private static final int SYMBOL_CHAIN = 31;

    private LinkedList<MessageCoding> chain = new LinkedList<MessageCoding>();

    // Starts with only the high bit set; each added coder sets its own bit.
    private int symbol = Integer.MIN_VALUE;

    @Override
    public int getSymbol() {
        return symbol;
    }

    @Override
    public boolean needEncode(Message message) {
        for (MessageCoding c : chain) {
            if (c.needEncode(message)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] encode(Message message, byte[] data) {
        for (MessageCoding c : chain) {
            if (c.needEncode(message)) {
                data = c.encode(message, data);
            }
        }
        return data;
    }

    @Override
    public boolean needDecode(Message message) {
        return ((MessageImpl) message).getEncodingCode() == symbol;
    }

    @Override
    public byte[] decode(Message message, byte[] data) {
        // Reverse order: if coders A and then B encoded the data, B's output must be decoded
        // before A's.
        for (int i = chain.size() - 1; i >= 0; i--) {
            MessageCoding c = chain.get(i);
            if (c.needDecode(message)) {
                data = c.decode(message, data);
            }
        }
        return data;
    }

    /**
     * Symbols must be 0 to 31 so that they fit as a bit index; for example, adding coders with
     * symbols 0 and 2 turns the mask into MIN_VALUE | 1 | 4.
     */
    public void addCoder(MessageCoding coder) {
        int symbol = coder.getSymbol();
        if (symbol < 0 || symbol > SYMBOL_CHAIN) {
            throw new IllegalArgumentException("only suport symbol < "
                    + SYMBOL_CHAIN + ", but it's " + symbol);
        }
        chain.add(coder);
        this.symbol |= (1 << symbol);
    }
    
    public void removeCoder(MessageCoding coder) {
        int symbol = coder.getSymbol();
        if (symbol < 0 || symbol > SYMBOL_CHAIN) {
            throw new IllegalArgumentException("only suport symbol < "
                    + SYMBOL_CHAIN + ", but it's " + symbol);
        }
        chain.remove(coder);
        this.symbol &= ~(1 << symbol);
    }
}
