package com.fensalor.mq.filter;

import java.io.Serializable;
import java.util.Map;

/**
 * 消息过滤接口
 *
 */
public interface MessageFilter {
	
	/**
	 * 过滤接口，如果返回true， 则消息会被过滤掉。
	 * @param headers  消息的头部.
	 * @param properties 消息的属性.
	 * @return true 代表消息不能传递，false 代表消息可以传递
	 * @throws MessageFilterException 如果过滤时出现异常
	 */
	public boolean doFilter(Map<String, Serializable> headers,
			Map<String, Serializable> properties) throws MessageFilterException;
}
