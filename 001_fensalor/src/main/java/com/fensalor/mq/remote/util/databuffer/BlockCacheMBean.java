/*
 * Management view of a BlockCache: array size, pooled and maximum counts, outstanding blocks and
 * lifetime totals; setMaxBlockCount resizes the pool.
 */
package com.fensalor.mq.remote.util.databuffer;

public interface BlockCacheMBean {
    int getBlockSize();

    int getBlockCount();

    int getMaxBlockCount();

    void setMaxBlockCount(int newmax);

    int getAllocCount();

    int getNoReleaseCount();

    int getMaxNoReleaseCount();

    // 总共创建的Block个数
    long getTotalAllocCount();

    // 总共新分配内存的Block个数
    long getDirectAllocCount();
}
