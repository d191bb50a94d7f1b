package com.obmerix.android.activities;

import android.app.Activity;

/**
 * The Search tab (skeleton).
 */
public class SearchActivity extends Activity {
}
