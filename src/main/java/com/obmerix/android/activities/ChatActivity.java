package com.obmerix.android.activities;

import android.app.Activity;

/**
 * The Chat tab (skeleton).
 */
public class ChatActivity extends Activity {

    public void appendEditText(String text) {
    }
}
