package com.obmerix.android.views;

import android.content.Context;

/**
 * One entry of a MenuAdapter: its text, and what a tap on it does.
 */
public abstract class MenuAction {

    private final Context _context;
    private final String _text;

    public MenuAction(Context context, String text) {
        _context = context;
        _text = text;
    }

    public MenuAction(Context context, int textResId) {
        this(context, context.getString(textResId));
    }

    public Context getContext() {
        return _context;
    }

    public String getText() {
        return _text;
    }

    public abstract void onClick();
}
