package com.fensalor.mq.remote;

import com.fensalor.mq.remote.util.ConnectionCounterMBean;

public interface AbstractConnectionMBean extends IConnectionMBean,
        ConnectionCounterMBean
{
    /**
     * Lets a management client push a state bit mask to listeners.
     */
    public void notifyStateChanged(int newState);
}
