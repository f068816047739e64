/*
 * Process-wide switches that are public and non-final, so any code can read or change them at
 * runtime.
 */
package com.fensalor.mq.version;

public class MQVERSION {
    
    /**
     * 定义是否默认采用完整JMS标准, 默认为false
     */
    public static boolean FULL_JMS_SPEC = false;
    
    /**
     * 定义是否用于开发环境
     */
    public static boolean DEV_DEBUG = false;
    
    /**
     * 定义是否存在bug需要修复
     */
    public static boolean BUG_NEED_FIX = true;
    
    
}
