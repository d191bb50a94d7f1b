/*
 * Static logging facade: each level method forwards the tag and message, with the matching
 * android.util.Log priority, to the one CoreLog installed by create(). Until create() is called,
 * or after create(null), every call is dropped silently.
 */
package com.obmerix.android.core;

/**
 * The project's log facade: it writes through the CoreLog given to create(), and nowhere before
 * that.
 */
public final class Log {

    private static CoreLog _log;

    private Log() {
    }

    public static void create(CoreLog log) {
        _log = log;
    }

    public static void v(String tag, String msg) {
        if (_log != null) {
            _log.println(android.util.Log.VERBOSE, tag, msg, null);
        }
    }

    public static void d(String tag, String msg) {
        if (_log != null) {
            _log.println(android.util.Log.DEBUG, tag, msg, null);
        }
    }

    public static void i(String tag, String msg) {
        if (_log != null) {
            _log.println(android.util.Log.INFO, tag, msg, null);
        }
    }

    public static void w(String tag, String msg) {
        if (_log != null) {
            _log.println(android.util.Log.WARN, tag, msg, null);
        }
    }

    public static void e(String tag, String msg) {
        // Passes a null throwable, so only the message is written, with no stack trace.
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable e) {
        if (_log != null) {
            _log.println(android.util.Log.ERROR, tag, msg, e);
        }
    }
}
