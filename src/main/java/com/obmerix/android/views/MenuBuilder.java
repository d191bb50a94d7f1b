package com.obmerix.android.views;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a MenuAdapter as a dialog; a tap on an entry closes it and runs that action.
 */
public class MenuBuilder {

    private final MenuAdapter _adapter;

    public MenuBuilder(MenuAdapter adapter) {
        _adapter = adapter;
    }

    public AlertDialog show() {
        return new AlertDialog.Builder(_adapter.getContext()).setTitle(_adapter.getTitle()).setAdapter(_adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                _adapter.getAction(which).onClick();
            }
        }).show();
    }
}
