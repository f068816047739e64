/*
 * Single no-argument callback; it carries no details about what changed.
 */
package com.fensalor.mq.config.base;

/**
 * 配置信息已经被修改的监听接口。
 * 一般来说，当配置信息被修改，并且没有将新的配置更新到正在使用的资源中时。该接口可以在
 * 信息被改变时，通知用户做出合理的判断。
 */
public interface ConfigChangedListener {
	void onChanged();
}
