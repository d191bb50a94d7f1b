package com.obmerix.android.util;

import android.content.Context;

/**
 * (skeleton)
 */
public final class UIUtils {

    private UIUtils() {
    }

    public static void showLongMessage(Context context, String message) {
    }
}
