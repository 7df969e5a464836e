/*
 * A destination for log lines, given level, tag and text, whose level can be set.
 */
package com.galmera.gameplus.utils.log;

public interface LogAdapter {

	void log(int level, String tag, String msg);

	void setLevel(int level);
}
