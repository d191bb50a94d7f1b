package com.obmerix.android.views;

import android.app.Activity;

/**
 * (skeleton)
 */
public abstract class AbstractActivity extends Activity {

    public static AbstractActivity CURRENT;

    public static void runOnUIThread(Runnable runnable) {
    }
}
