package com.fensalor.mq.message;

/**
 * 消息死亡类型常量定义
 * 当默认的消息死亡处理方式未达到预期效果时，需要定义死亡策略时设置
 * 
 *
 */
public final class DeathType
{
		//消息超时
		public static final int TIME_OUT = 0;
		//消息回滚过多
		public static final int REDELIVERED_TOO_MUCH_TIMES = 1;
		//丢弃消息
		public static final int DISCARD = 2;
}
