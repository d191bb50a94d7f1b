/*
 * Base for the app's screens: the constructor fixes a layout, whether the title bar is hidden and
 * an optional options menu builder, and onCreate applies them before calling initComponents. While
 * a screen is resumed it is held in the static CURRENT and its added status bars are registered to
 * their subjects; onPause undoes both. Managers subscribed through registerToSubject deliver their
 * messages via Subjects to handleMessage, which subclasses override, until onDestroy unregisters
 * them all. The options menu is handed to the builder when one was given.
 */
package com.obmerix.android.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obmerix.android.services.managers.AbstractManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen: its layout, the managers it observes (their codes reach handleMessage on the main
 * thread), the status bars that follow it and the options menu. CURRENT is the resumed screen.
 */
public abstract class AbstractActivity extends Activity {

    public static AbstractActivity CURRENT;

    /**
     * Bound to the main looper, so runOnUIThread works from any thread, even when no screen
     * exists.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private final int _layoutResId;
    private final boolean _noTitle;
    private final ObmeRixOptionsMenuBuilder _optionsMenuBuilder;
    private final Subjects _subjects = new Subjects(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // Returning true marks the message as handled.
            AbstractActivity.this.handleMessage(msg);
            return true;
        }
    });
    private final List<ObmeRixStatusBar> _observerViews = new ArrayList<ObmeRixStatusBar>();

    /**
     * @param noTitle true for a screen without the window's title bar (it has a header of its own)
     */
    public AbstractActivity(int layoutResId, boolean noTitle, ObmeRixOptionsMenuBuilder optionsMenuBuilder) {
        _layoutResId = layoutResId;
        _noTitle = noTitle;
        _optionsMenuBuilder = optionsMenuBuilder;
    }

    public static void runOnUIThread(Runnable runnable) {
        UI_HANDLER.post(runnable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (_noTitle) {
            // Must come before setContentView, because Android rejects window features requested
            // after the content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(_layoutResId);
        // Runs after the layout is set, so findView works inside initComponents.
        initComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CURRENT = this;
        for (ObmeRixStatusBar view : _observerViews) {
            view.registerToSubjects();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only while it still points to this screen, so one screen's pause never wipes
        // another screen that has already taken its place.
        if (CURRENT == this) {
            CURRENT = null;
        }
        for (ObmeRixStatusBar view : _observerViews) {
            view.unregisterFromSubjects();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Subjects stay registered through pause, so manager messages still reach a hidden screen;
        // they stop only here.
        _subjects.unregisterAll();
    }

    protected void registerToSubject(AbstractManager<?> subject) {
        _subjects.register(subject);
    }

    protected void handleMessage(Message msg) {
    }

    protected void initComponents() {
    }

    protected View findView(int id) {
        return findViewById(id);
    }

    /**
     * The enter key in the box clicks the button.
     */
    protected static void clickOnEnter(TextView box, final View button) {
        box.setOnEditorActionListener((v, actionId, event) -> {
            // A null event comes from a keyboard action such as Done; a hardware enter sends a
            // down and an up, and only the down clicks, so the button fires once.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                button.performClick();
            }
            // Returning true consumes the action, so the keyboard's own handling of it is skipped.
            return true;
        });
    }

    /**
     * The status bar is registered to its subjects while this screen is showing.
     */
    protected void addObserverView(ObmeRixStatusBar view) {
        // Add bars before the screen resumes, for example in initComponents; one added later is
        // not registered until the next resume.
        _observerViews.add(view);
    }

    public void switchActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return _optionsMenuBuilder != null && _optionsMenuBuilder.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Falls back to the platform's handling when there is no builder or the builder does not
        // take the item.
        return _optionsMenuBuilder != null && _optionsMenuBuilder.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }
}
