/*
 * Gives a tab-host screen the shared options menu and a Subjects set whose manager messages reach
 * handleMessage on the main thread. Subclasses pass the builder to the constructor, call
 * registerToSubject for each manager, and override handleMessage.
 */
package com.obmerix.android.views;

import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.obmerix.android.services.managers.AbstractManager;

/**
 * A tab host screen with what AbstractActivity gives a screen: observed managers and the options
 * menu.
 */
public abstract class TabActivity extends android.app.TabActivity {

    private final ObmeRixOptionsMenuBuilder _optionsMenuBuilder;
    private final Subjects _subjects = new Subjects(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            TabActivity.this.handleMessage(msg);
            return true;
        }
    });

    public TabActivity(ObmeRixOptionsMenuBuilder optionsMenuBuilder) {
        _optionsMenuBuilder = optionsMenuBuilder;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters every manager registered through registerToSubject, so no messages arrive
        // after the screen is destroyed.
        _subjects.unregisterAll();
    }

    protected void registerToSubject(AbstractManager<?> subject) {
        _subjects.register(subject);
    }

    protected void handleMessage(Message msg) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return _optionsMenuBuilder.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the builder does not recognize fall through to the framework.
        return _optionsMenuBuilder.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }
}
