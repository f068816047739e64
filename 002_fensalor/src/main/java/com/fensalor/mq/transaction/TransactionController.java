/*
 * A single process-wide registry of transaction loggers, grouped first by queue path name and then
 * by transaction id. setupTransactionLogger creates a queue's inner map on demand and is called
 * first by the active and create paths. Releasing by path drops that map and recycles every logger
 * in it, per-key release recycles one logger, and remove hands the logger back to the caller.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.queue.TxLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TransactionController {
    /**
     * One concurrent inner map per queue path name.
     */
    private Map<String, ConcurrentMap<TransactionId, TxLogger>> txs = new ConcurrentHashMap<String, ConcurrentMap<TransactionId, TxLogger>>();

    private static final TransactionController CONTROLLER = new TransactionController();

    private TransactionController() {

    }

    public static TransactionController getInstance() {
        return CONTROLLER;
    }

    // 根据所属Queue获取特定Txlog
    public TxLogger getTransactionLogger(String pathName, TransactionId key) {
        // The outer map is a concurrent map, so it is read here without the lock, while setup and
        // release change it under the lock.
        ConcurrentMap<TransactionId, TxLogger> map = txs.get(pathName);
        if (map != null) {
            return map.get(key);
        }
        return null;
    }

    // 初始化一个新的Queuetxs
    public synchronized void setupTransactionLogger(String pathName) {
        if (txs.containsKey(pathName)) {
            return;
        }
        txs.put(pathName, new ConcurrentHashMap<TransactionId, TxLogger>());
    }

    // 移除一个queue的全部事务
    public synchronized void releaseTransactionLogger(String pathName) {
        ConcurrentMap<TransactionId, TxLogger> loggers = txs.remove(pathName);
        if (loggers != null) {
            for (Map.Entry<TransactionId, TxLogger> log : loggers.entrySet()) {
                log.getValue().recycle();
            }
        }
    }

    // 在一个Queue上追加事务，事务最后可能未Comiit或者Failed状态
    public TxLogger getActiveTransactionLogger(String pathName, TransactionId key) {
        setupTransactionLogger(pathName);
        ConcurrentMap<TransactionId, TxLogger> map = txs.get(pathName);

        TxLogger log = null;
        // Locking on the key object serializes look-up-or-create among threads using that same
        // TransactionId instance; put runs even for an existing logger, storing it again.
        synchronized (key) {
            log = map.get(key);
            if (log == null) {
                log = TxLogger.create();
            }
            map.put(key, log);
        }
        return log;
    }

    // 新建事务
    public TxLogger createTransactionLogger(String pathName, TransactionId key) {
        setupTransactionLogger(pathName);
        ConcurrentMap<TransactionId, TxLogger> map = txs.get(pathName);

        // create new tx logger
        TxLogger log = TxLogger.create();
        // Overwrites any logger already held under the key, unlike getActiveTransactionLogger,
        // which reuses it.
        map.put(key, log);
        return log;
    }

    // 删除一个Txs
    public void releaseTransactionLogger(String pathName, TransactionId key, TxLogger logger) {
        ConcurrentMap<TransactionId, TxLogger> map = txs.get(pathName);
        if (map != null) {
            // The two-argument remove succeeds only if the key still maps to this logger, so a
            // logger that another call has already removed or replaced is not recycled here.
            if (map.remove(key, logger)) {
                logger.recycle();
            }
        }
    }

    // 删除txlog
    public TxLogger removeTransactionLogger(String pathName, TransactionId key) {
        ConcurrentMap<TransactionId, TxLogger> map = txs.get(pathName);
        if (map != null) {
            return map.remove(key);
        }
        return null;
    }

}
