/*
 * A destination that receives each log line with its priority and tag.
 */
package com.galmera.sdk.gameplus.utils.log;

/**
 * 日志适配器
 */
public interface LogAdapter {

	void log(int priority, String tag, String msg);
}
