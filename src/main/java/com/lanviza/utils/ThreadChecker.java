/*
 * Tells whether the calling thread's looper is the main looper.
 */
package com.lanviza.utils;

import android.os.Looper;

public class ThreadChecker {

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
