/*
 * Base type for dispatch strategies. Each strategy takes one message from a queue, hands it to a
 * set of targets and reports through readyForDispatching whether the targets can take more. create
 * maps type codes to implementations, and each implementation returns its code from getType.
 */
package com.fensalor.mq.dispatch;

import com.fensalor.mq.config.resource.DispatchPolicyConfig;
import com.fensalor.mq.queue.LocalQueue;

import java.util.Collection;

public abstract class DispatchPolicy implements DispatchPolicyConfig {

    public static DispatchPolicy create(int type) {
        DispatchPolicy result = null;
        switch (type) {
            case 0:
                result = new DiscardNewestPolicyImp();
                break;
            case 1:
                result = new DiscardOldestPolicyImp();
                break;
            case 2:
                result = new WaitForALLAvailable();
                break;
            // An unknown code, such as 7, falls back to DiscardOldestPolicyImp, whose getType
            // returns 1 rather than 7.
            default:
                result = new DiscardOldestPolicyImp();
        }
        return result;
    }

    public abstract int getType();

    public abstract void dispatch(LocalQueue queue, Collection<DispatchItem> target) throws Exception ;

    public abstract boolean readyForDispatching(DispatchList dispatchList);

}
