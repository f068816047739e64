/*
 * Wraps a WireMessage for sending over a remote channel and serializes it with an optional
 * checksum. write emits a fixed sequence: the two-phase flag, then a presence flag and the
 * checksum algorithm name, then a presence flag and the checksum value, then the message content
 * as a byte array. The static read consumes the same fields in that order, checks the checksum
 * when an algorithm was sent, and rebuilds the message. The key pairs the message handle with a
 * transaction id, and a message rebuilt by read carries a null one.
 */
package com.fensalor.mq.net.transfer;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.remote.transfer.MQMessage;
import com.fensalor.mq.remote.transfer.MQMessageKey;
import com.fensalor.mq.remote.util.IDataInput;
import com.fensalor.mq.remote.util.IDataOutput;
import com.fensalor.mq.transaction.TransactionId;
import com.fensalor.mq.util.CheckSumUtils;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.mq.util.ex.MQIOException;

import java.io.IOException;

public class TransferMQMessage extends MQMessage {
    private final WireMessage message;
    private final boolean twoPhase;
    private final TransferMQMessageKey key;
    private final String checkSumAlg;

    public TransferMQMessage(String checkSumAlg, WireMessage message,
                             TransactionId txid, boolean twoPhase) {
        this.message = message;
        this.twoPhase = twoPhase;
        MessageHandle mh = new MessageHandle(message);
        this.checkSumAlg = checkSumAlg;
        key = new TransferMQMessageKey(message.getMessageHandle(), txid);
    }

    public MQMessageKey getKey() {
        return key;
    }

    public int size() {
        // Reports the wrapped message's own size, not the serialized length, which also holds the
        // flags and checksum fields.
        return message.getMessageSize();
    }

    public boolean twoPhaseTransfer() {
        return twoPhase;
    }

    public WireMessage getWrappedMessage() {
        return message;
    }

    public void write(IDataOutput dout) throws IOException {
        dout.writeBoolean(twoPhase);
        if ( StringUtils.isEmpty(checkSumAlg))
            dout.writeBoolean(false);
        else {
            dout.writeBoolean(true);
            dout.writeUTF(checkSumAlg);
        }

        String checkSum = null;
        // The content is serialized once into this buffer and used both for the checksum and as
        // the payload, so the checksum covers exactly the bytes that are sent.
        DataByteArrayOutputStream dbs = new DataByteArrayOutputStream(message.getMessageSize());
        message.writeContent(dbs);
        if ( !StringUtils.isEmpty(checkSumAlg)) {
            try {
                // Only the written range 0..dbs.size() is hashed, because the buffer can hold more
                // capacity than content.
                checkSum = CheckSumUtils.checkSum(checkSumAlg, dbs.getBuffer(), 0, dbs.size());
            }catch(Exception ex) {
                throw new MQIOException("Check Sum error:" + checkSumAlg, ex);
            }
        }
        // If an algorithm is set but the checksum comes back empty, the false flag is written and
        // read then passes a null checksum to validation.
        if ( StringUtils.isEmpty(checkSum))
            dout.writeBoolean(false);
        else {
            dout.writeBoolean(true);
            dout.writeUTF(checkSum);
        }
        dout.writeByteArray(dbs.getBuffer(), 0, dbs.size());
    }

    public static MQMessage read(IDataInput din) throws IOException {
        boolean twoPhase = din.readBoolean();
        String checkSumAlg = null;
        String checkSum = null;
        // Each optional string is preceded by its boolean presence flag, so these reads must
        // follow write's order exactly.
        if ( din.readBoolean())
            checkSumAlg = din.readUTF();
        if ( din.readBoolean())
            checkSum = din.readUTF();
        byte[] data = din.readByteArray();
        // The checksum is checked only when the sender wrote an algorithm; without one the bytes
        // are accepted as they arrive.
        if ( !StringUtils.isEmpty(checkSumAlg))  {
            try {
                CheckSumUtils.validateCheckSum(checkSumAlg, checkSum, data);
            }catch(Exception ex) {
                throw new MQIOException("Validate checksum failed.", ex);
            }
        }
        DataByteArrayInputStream dbi = new DataByteArrayInputStream(data);
        WireMessage msg = new WireMessage();
        // The instance returned by readContent replaces msg, and that instance is the one wrapped.
        msg = msg.readContent(dbi);
        return new TransferMQMessage(checkSumAlg, msg, null, twoPhase);
    }
}
