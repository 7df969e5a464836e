/*
 * Stand-in for the Android support library's MultiDex (not served by Maven Central). On the
 * JVM host every class is on one class path, so there is nothing to install.
 */
package android.support.multidex;

import android.content.Context;

public class MultiDex {

    /**
     * Empty here, unlike MultiDex, which loads secondary dex files below API 21.
     */
    public static void install(Context context) {
    }
}
