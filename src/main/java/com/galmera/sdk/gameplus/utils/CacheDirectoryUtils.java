package com.galmera.sdk.gameplus.utils;

import android.content.Context;

import java.io.File;

public class CacheDirectoryUtils {

    /**
     * The file of that name under the app's cache directory; the directory is made when missing.
     */
    public static File getCacheDirectory(Context context, String name) {
        File cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Only the path is built; no file is created here.
        return new File(cacheDir, name);
    }
}
