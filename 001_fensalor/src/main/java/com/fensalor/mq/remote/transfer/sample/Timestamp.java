/*
 * Generates strictly increasing long values that never fall behind the millisecond clock, under a
 * lock so concurrent callers never get the same value.
 */
package com.fensalor.mq.remote.transfer.sample;

import com.fensalor.mq.remote.util.AbstractLock;

import java.util.concurrent.locks.Lock;

//返回不小于当前毫秒数的数字，且保证严格递增
public class Timestamp 
{
    private long current = System.currentTimeMillis();
    private Lock sync = AbstractLock.createSimpleLock();
    public Timestamp(long start) 
    {
        current=start;
    }
    public Timestamp() 
    {
        this(0L);
    }
    /**
     * Example: current 1000 and clock 1000 gives 1001; a later call at clock 1005 gives 1005.
     */
    public long next() 
    {
        sync.lock();
        try {
            long ret=System.currentTimeMillis();
            if(ret>current) {
                current=ret;
            }else{
                ret=++current;
            }
            return ret;
        }finally {
            sync.unlock();
        }
    }
}
