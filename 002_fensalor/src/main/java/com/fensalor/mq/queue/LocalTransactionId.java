/*
 * Transaction identifiers drawn from a static atomic counter, so each create call yields a new int
 * id without locking. Equality and hash code rest on that int alone, and the string form is
 * "LocalTXID:" plus the id. Ids start at 0; after Integer.MAX_VALUE the counter wraps to negative
 * values.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.transaction.TransactionId;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * LocalTransactionId是一个事务标识符
 * 
 */
public class LocalTransactionId implements TransactionId {

    private static final AtomicInteger nextTxId = new AtomicInteger();

    /**
     * 创建一个事务
     * 
     * @return 事务id值
     */
    public static TransactionId create() {
        return new LocalTransactionId(nextTxId.getAndIncrement());
    }

    private int txid; // 事务id值

    /**
     * LocalTransactionId构造函数
     * 
     * @param txid
     */
    private LocalTransactionId(int txid) {
        this.txid = txid;
    }

    /**
     * @see java.lang.Object#equals(Object obj)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LocalTransactionId) {
            return this.txid == ((LocalTransactionId) obj).txid;
        }
        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return txid;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "LocalTXID:" + txid;
    }

}
