package com.obmerix.android.views;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.obmerix.android.R;

/**
 * The options menu of every screen: Search, Downloads, Uploads and Quit.
 */
public class ObmeRixOptionsMenuBuilder {

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.string.search_label, 0, R.string.search_label).setIcon(R.drawable.search_tab);
        menu.add(0, R.string.downloads, 0, R.string.downloads).setIcon(R.drawable.download_round_button);
        menu.add(0, R.string.uploads, 0, R.string.uploads).setIcon(R.drawable.play);
        menu.add(0, R.string.quit, 0, R.string.quit).setIcon(R.drawable.stop_large);
        return true;
    }

    public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        return false;
    }
}
