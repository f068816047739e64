package com.fensalor.mq.util;

/**
 * 任务接口
 *
 */
public interface Task {
    /**
     * 处理业务时调用的迭代方法
     * @return 需要处理更多业务时返回true
     */
    public boolean iterate();

}
