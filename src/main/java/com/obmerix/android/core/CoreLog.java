package com.obmerix.android.core;

/**
 * Writes the project's log to Android's log.
 */
public class CoreLog {

    public void println(int priority, String tag, String msg, Throwable e) {
        android.util.Log.println(priority, tag, e == null ? String.valueOf(msg) : msg + '\n' + android.util.Log.getStackTraceString(e));
    }
}
