/*
 * Turns resource names into the integer ids Android generated for the app's own package, so code
 * can find layouts, views and drawables by name.
 */
package com.galmera.gameplus.utils;

import android.content.Context;

/**
 * Resource ids looked up by name in the application's package.
 */
public class ResourceUtil {

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	/**
	 * Resources.getIdentifier returns 0 when no resource has that name and type, so callers get 0
	 * rather than an exception.
	 */
	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
