/*
 * Asks for a nickname on first start in a dialog that cannot be cancelled, prefilled with the
 * current setting. OK stores the trimmed nickname, the installed version name and the offered flag
 * in the engine's configuration, then calls the listener. offered reads the flag through a fresh
 * CoreConfiguration on the given context, so it works before the engine exists, while show needs
 * Engine.INSTANCE.
 */
package com.obmerix.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.obmerix.android.R;
import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.services.Engine;

/**
 * The first start's settings: the nickname. Done records it, the app's version as the first
 * installed one, and that the dialog was offered.
 */
public class InitialSettingsDialog {

    public interface OnDoneListener {
        void onDone();
    }

    private static final String OFFERED = "obmerix.prefs.gui.initialSettingsOffered";

    private final Context _context;
    private final OnDoneListener _listener;

    public InitialSettingsDialog(Context context, OnDoneListener listener) {
        _context = context;
        _listener = listener;
    }

    public static boolean offered(Context context) {
        return new CoreConfiguration(context).getBoolean(OFFERED);
    }

    public void show() {
        final CoreConfiguration configuration = Engine.INSTANCE.CONFIGURATION;
        final EditText nickname = new EditText(_context);
        nickname.setHint(R.string.nickname);
        nickname.setText(configuration.getString("obmerix.prefs.core.nickname"));
        // setCancelable(false) blocks back presses and taps outside, so OK is the only button that
        // closes the dialog.
        new AlertDialog.Builder(_context).setTitle(R.string.initial_settings).setView(nickname).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nickname.getText().toString().trim();
                        // A blank or spaces-only entry is stored as Anonymous.
                        configuration.setString("obmerix.prefs.core.nickname", name.length() == 0 ? "Anonymous" : name);
                        configuration.setString("obmerix.prefs.firstInstallObmeRixVersion", version());
                        configuration.setBoolean(OFFERED, true);
                        _listener.onDone();
                    }
                }).show();
    }

    private String version() {
        try {
            return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Falls back to 1.0 when the package info cannot be read.
            return "1.0";
        }
    }
}
