package com.obmerix.android.views;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.obmerix.android.services.managers.AbstractManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab host screen with what AbstractActivity gives a screen: observed managers and the options
 * menu.
 */
public abstract class TabActivity extends android.app.TabActivity {

    private final ObmeRixOptionsMenuBuilder _optionsMenuBuilder;
    private final Handler _handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            TabActivity.this.handleMessage(msg);
        }
    };
    private final List<AbstractManager<?>> _subjects = new ArrayList<AbstractManager<?>>();

    public TabActivity(ObmeRixOptionsMenuBuilder optionsMenuBuilder) {
        _optionsMenuBuilder = optionsMenuBuilder;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (AbstractManager<?> subject : _subjects) {
            subject.removeObserver(_handler);
        }
    }

    protected void registerToSubject(AbstractManager<?> subject) {
        subject.addObserver(_handler);
        _subjects.add(subject);
    }

    protected void handleMessage(Message msg) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return _optionsMenuBuilder.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return _optionsMenuBuilder.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }
}
