/*
 * Builds the four-entry options menu and carries out the chosen entry. Each item uses its string
 * resource as its id, so onOptionsItemSelected tells entries apart by comparing against those same
 * constants. Search and Quit bring the main screen forward with an extra, and Downloads opens its
 * own screen. Uploads opens a dialog whose list a TRANSFER_MANAGER observer keeps current until
 * the dialog is dismissed.
 */
package com.obmerix.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.obmerix.android.R;
import com.obmerix.android.activities.DownloadsActivity;
import com.obmerix.android.activities.ObmeRixActivity;
import com.obmerix.android.adapters.UploadsListAdapter;
import com.obmerix.android.services.Engine;

/**
 * The options menu of every screen: Search and Quit (the main screen's "search" and "shutdown"
 * extras), Downloads, and Uploads (a dialog listing them, kept up to date while it shows).
 */
public class ObmeRixOptionsMenuBuilder {

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.string.search_label, 0, R.string.search_label).setIcon(R.drawable.search_tab);
        menu.add(0, R.string.downloads, 0, R.string.downloads).setIcon(R.drawable.download_round_button);
        menu.add(0, R.string.uploads, 0, R.string.uploads).setIcon(R.drawable.play);
        menu.add(0, R.string.quit, 0, R.string.quit).setIcon(R.drawable.stop_large);
        return true;
    }

    /**
     * Returns false for ids this builder did not add, so the caller can fall back to the
     * framework's own handling.
     */
    public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == R.string.search_label || id == R.string.quit) {
            // CLEAR_TOP together with SINGLE_TOP clears the screens above an existing main screen
            // and delivers the extra to that screen as a new intent, rather than stacking a second
            // copy.
            Intent intent = new Intent(activity, ObmeRixActivity.class).putExtra(id == R.string.quit ? "shutdown" : "search", true);
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else if (id == R.string.downloads) {
            activity.startActivity(new Intent(activity, DownloadsActivity.class));
        } else if (id == R.string.uploads) {
            showUploads(activity);
        } else {
            return false;
        }
        return true;
    }

    private void showUploads(Activity activity) {
        final UploadsListAdapter adapter = new UploadsListAdapter(activity, Engine.INSTANCE.TRANSFER_MANAGER.getUploads());
        // Bound to the main looper, so notifyDataSetChanged runs on the UI thread whichever thread
        // the manager sends from; the message itself is ignored.
        final Handler observer = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                adapter.notifyDataSetChanged();
            }
        };
        Engine.INSTANCE.TRANSFER_MANAGER.addObserver(observer);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.uploads);
        // The count is read only once, so an empty list shows the no-uploads message for the whole
        // life of the dialog, even if uploads appear later.
        if (adapter.getCount() == 0) {
            builder.setMessage(R.string.no_uploads);
        } else {
            builder.setAdapter(adapter, null);
        }
        // The observer is removed on any dismissal, including OK and back; without this it would
        // stay registered with the manager after the dialog is gone.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                Engine.INSTANCE.TRANSFER_MANAGER.removeObserver(observer);
            }
        }).setPositiveButton(android.R.string.ok, null).show();
    }
}
