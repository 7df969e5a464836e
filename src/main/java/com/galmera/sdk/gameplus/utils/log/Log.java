/*
 * Static fan-out logger: each level method hands its message to every registered adapter in
 * registration order, and each adapter applies its own level threshold.
 */
package com.galmera.sdk.gameplus.utils.log;

import java.util.ArrayList;

/**
 * 日志
 */
public class Log {


	/**
	 * Levels rise in steps of 10; adapters keep messages whose priority is at least their level,
	 * so a level of L_Error (40) keeps only error and fault.
	 */
	public static final int L_Debug = 10;
	public static final int L_Info = 20;
	public static final int L_Warn = 30;
	public static final int L_Error = 40;
	public static final int L_Fault = 50;
	private static ArrayList<LogAdapter> listAdapter = new ArrayList<LogAdapter>();

	/**
	 * Keeps at most one adapter per concrete class: adding a second ConsoleAdapter removes the
	 * first and appends the new one at the end; null is ignored.
	 */
	public static void addAdapter(LogAdapter adapter){
		if(adapter == null){
			return;
		}
		for(int i = 0; i < listAdapter.size(); i ++) {
			if(adapter.getClass() == listAdapter.get(i).getClass()) {
				listAdapter.remove(i);
				break;
			}
		}
		listAdapter.add(adapter);
	}

	/**
	 * 输出DEBUG
	 * @param tag
	 * @param msg
	 */
	public static void debug(String tag,String msg){
		for(int i = 0; i < listAdapter.size(); i ++) {
			listAdapter.get(i).log(L_Debug,tag,msg);
		}
	}

	/**
	 * 输出Error
	 * @param tag
	 * @param msg
	 */
	public static void error(String tag,String msg){
		for(int i = 0; i < listAdapter.size(); i ++) {
			listAdapter.get(i).log(L_Error,tag,msg);
		}
	}

	/**
	 * 输出Fault
	 * @param tag
	 * @param msg
	 */
	public static void fault(String tag,String msg){
		for(int i = 0; i < listAdapter.size(); i ++) {
			listAdapter.get(i).log(L_Fault,tag,msg);
		}
	}

	/**
	 * 输出Info
	 * @param tag
	 * @param msg
	 */
	public static void info(String tag,String msg){
		for(int i = 0; i < listAdapter.size(); i ++) {
			listAdapter.get(i).log(L_Info, tag, msg);
		}
	}

	/**
	 * 删除适配器
	 * @param adapter
	 */
	public static void removeAdapter(LogAdapter adapter){
		// Matches by identity, so another instance of the same class stays registered.
		for(int i = 0; i < listAdapter.size(); i ++) {
			if(adapter == listAdapter.get(i)) {
				listAdapter.remove(i);
				break;
			}
		}
	}

	/**
	 * 输出Warn
	 * @param tag
	 * @param msg
	 */
	public static void warn(String tag,String msg){
		for(int i = 0; i < listAdapter.size(); i ++) {
			listAdapter.get(i).log(L_Warn, tag, msg);
		}
	}


}
