/*
 * Logging contract for the record code: error, warning, info and debug, each with or without a
 * Throwable, plus isDebugable reporting whether debug output is enabled.
 */
package com.fensalor.mq.record.env;

public interface Logger {
    
    public void error(String msg);
    
    public void error(String msg,Throwable e);
    
    public void warning(String msg);
    
    public void warning(String msg,Throwable e);
    
    public void info(String msg);
    
    public void info(String msg,Throwable e);
    
    public void debug(String msg);
    
    public void debug(String msg,Throwable e);
    
    public boolean isDebugable();

}
