/*
 * Loads a native library by name without letting a failure escape.
 */
package com.yy.platform.baseservice.utils;

import android.content.Context;

public class LoadLibraryUtils {
    /**
     * Loads lib{name}.so from the app's native library path. False on any failure.
     */
    public static boolean loadLibrary(Context context, String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }
}
