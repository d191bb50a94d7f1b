package com.obmerix.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obmerix.android.R;
import com.obmerix.android.core.CoreConfiguration;

/**
 * The terms of use (EULA): asked once; accepting is kept in the settings, declining closes the
 * screen.
 */
public final class TOS {

    public interface OnTOSAcceptListener {
        void onAccept();
    }

    private static final String ACCEPTED = "obmerix.prefs.gui.tosAccepted";

    private TOS() {
    }

    /**
     * @return whether the dialog was shown (false when the terms were accepted before)
     */
    public static boolean showEula(final Activity activity, final OnTOSAcceptListener listener) {
        final CoreConfiguration configuration = new CoreConfiguration(activity);
        if (configuration.getBoolean(ACCEPTED)) {
            return false;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.eula_title).setMessage(R.string.eula).setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        configuration.setBoolean(ACCEPTED, true);
                        listener.onAccept();
                    }
                }).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
        return true;
    }
}
