/*
 * Runs the app as an interactive text console inside one JUnit test under Robolectric. main turns
 * argument pairs into system properties and runs the test. run applies the settings, starts the
 * launcher screen, then loops: advance the main looper by the real time elapsed, start the
 * activities the app asked for, close finishing ones, print the screen, and execute one input
 * line. _stack holds the screens in Android's order, and each print rebuilds the Target list that
 * find searches by text.
 */
package com.obmerix.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmerix.android.core.CoreConfiguration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as Android would (the application, then the launcher screen,
 * with the main looper kept running), prints what the screen shows and takes the user's actions
 * on standard input. The options and the commands are in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ObmeRixConsole {

    /**
     * Each pair is an option name and the preference key it sets; configure writes the value only
     * when that option was given.
     */
    private static final String[][] SETTINGS = {{"nickname", "obmerix.prefs.core.nickname"}, {"shared", "obmerix.prefs.core.sharedFolder"},
            {"save", "obmerix.prefs.core.saveFolder"}, {"discovery-ports", "obmerix.prefs.network.discoveryPorts"}, {"update", "obmerix.prefs.update.url"}};

    /**
     * Something on the screen a command can reach by its text.
     */
    private static final class Target {
        String label;
        View view;
        /**
         * For a target inside a list row: the row's view, its list and its position; outside lists
         * these stay null and 0.
         */
        View row;
        AdapterView<?> list;
        int position;
        /**
         * Set only for options-menu entries, which tap selects instead of clicking a view.
         */
        MenuItem item;
    }

    /**
     * Screens from bottom to top; the last one is on top and receives commands.
     */
    private final List<ActivityController<? extends Activity>> _stack = new ArrayList<>();
    private final List<Target> _targets = new ArrayList<>();
    private final Set<Notification> _notifications = new HashSet<>();
    private Application _app;
    /**
     * The open options menu or null; any command clears it, and so does closing the top screen.
     */
    private Menu _menu;
    /**
     * The last printed screen, compared so that an unchanged screen is not printed again.
     */
    private String _screen = "";
    private int _toasts;

    public static void main(String[] args) {
        // Arguments are read in pairs, so "--port 5000" sets obmerix.console.port to 5000; the
        // leading "--" is optional and an unpaired last argument is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            System.setProperty("obmerix.console." + args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Result result = new JUnitCore().run(ObmeRixConsole.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String option(String name) {
        return System.getProperty("obmerix.console." + name);
    }

    @Test
    public void run() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        configure();
        final BlockingQueue<String> input = new LinkedBlockingQueue<>();
        // A daemon thread copies standard input into a queue, so the loop can poll with a timeout
        // instead of blocking the looper; at end of input it queues "quit", which ends the
        // session.
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (Exception e) {
                // standard input closed
            }
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        start(_app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName()));
        long last = System.nanoTime();
        boolean changed = true;
        long shown = 0;
        while (!_stack.isEmpty()) {
            try {
                long now = System.nanoTime();
                // Moves the looper's clock forward by the real time since the last pass, so
                // delayed messages fire at about a device's pace.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
                last = now;
                for (Intent intent; (intent = shadowOf(_app).getNextStartedActivity()) != null; ) {
                    start(intent);
                }
                // Going from the top down keeps the indices below i valid while close removes
                // entries.
                for (int i = _stack.size() - 1; i >= 0; i--) {
                    if (_stack.get(i).get().isFinishing()) {
                        close(i);
                    }
                }
                if (_stack.isEmpty()) {
                    break;
                }
                // A check after each command, and otherwise every 0.3 seconds (300,000,000 ns), so
                // progress from background work still appears; show itself prints only what
                // changed.
                if (changed || now - shown > 300000000L) {
                    show();
                    shown = now;
                }
                // Waiting at most 20 ms keeps the looper advancing while no input arrives.
                String line = input.poll(20, TimeUnit.MILLISECONDS);
                changed = line != null;
                if (changed) {
                    System.out.println("> " + line);
                    if (!command(line.trim())) {
                        break;
                    }
                }
            } catch (Throwable e) {
                // An error from one pass is printed and the loop continues, so one failing command
                // does not end the session.
                System.out.println("error: " + e);
                e.printStackTrace();
            }
        }
        System.out.println("(the app has closed)");
    }

    /**
     * The device's settings from the command line, before anything reads them.
     */
    private void configure() throws Exception {
        if (option("log") != null) {
            ShadowLog.stream = new PrintStream(new FileOutputStream(option("log")), true);
        }
        CoreConfiguration configuration = new CoreConfiguration(_app);
        for (String[] setting : SETTINGS) {
            if (option(setting[0]) != null) {
                configuration.setString(setting[1], option(setting[0]));
            }
        }
        // One port serves as both the listening and the external port, and also as the discovery
        // ports unless --discovery-ports gives its own value.
        if (option("port") != null) {
            configuration.setInt("obmerix.prefs.network.port", Integer.parseInt(option("port")));
            configuration.setInt("obmerix.prefs.network.externalPort", Integer.parseInt(option("port")));
            if (option("discovery-ports") == null) {
                configuration.setString("obmerix.prefs.network.discoveryPorts", option("port"));
            }
        }
        String altamira = option("altamira");
        // "off" disables it. Any other value is split at its last colon, so "host:4000" gives
        // address "host" and port 4000.
        if ("off".equals(altamira)) {
            configuration.setBoolean("obmerix.prefs.network.altamira", false);
        } else if (altamira != null) {
            configuration.setString("obmerix.prefs.network.altamiraAddress", altamira.substring(0, altamira.lastIndexOf(':')));
            configuration.setInt("obmerix.prefs.network.altamiraPort", Integer.parseInt(altamira.substring(altamira.lastIndexOf(':') + 1)));
        }
        // Creates both folders from whatever values the configuration now holds, before the app
        // starts.
        new File(configuration.getString("obmerix.prefs.core.sharedFolder")).mkdirs();
        new File(configuration.getString("obmerix.prefs.core.saveFolder")).mkdirs();
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private ActivityController<? extends Activity> top() {
        return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1);
    }

    /**
     * Starts a screen of this app as Android would: a new one on top, or the intent delivered to
     * the one on top when it is single-top.
     */
    private void start(Intent intent) throws Exception {
        // An intent without a component is resolved through the package manager. One that resolves
        // to nothing or to another package is reported, not started.
        ComponentName component = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(_app.getPackageManager());
        if (component == null || !component.getPackageName().equals(_app.getPackageName())) {
            System.out.println("(opened outside the app: " + intent + ")");
            return;
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        ActivityInfo info = _app.getPackageManager().getActivityInfo(component, 0);
        int flags = intent.getFlags();
        // Counts as single-top when the intent asks for it or the manifest's launch mode is
        // anything other than standard.
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        int existing = _stack.size() - 1;
        while (existing >= 0 && _stack.get(existing).get().getClass() != type) {
            existing--;
        }
        if (existing >= 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // CLEAR_TOP closes every screen above the topmost screen of the same class, and that
            // screen too unless single-top. With stack [Main, Downloads] and CLEAR_TOP|SINGLE_TOP
            // for Main, only Downloads closes and Main then receives the intent below.
            while (_stack.size() > existing + (singleTop ? 1 : 0)) {
                close(_stack.size() - 1);
            }
        }
        ActivityController<? extends Activity> previous = top();
        // A same-class top screen gets the intent through pause, newIntent and resume instead of a
        // second instance.
        if (previous != null && previous.get().getClass() == type && (singleTop || (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)) {
            previous.pause().newIntent(intent).resume();
            return;
        }
        if (previous != null) {
            // The previous screen pauses before setup and stops only after setup succeeds; if
            // setup throws, it resumes again and the stack is unchanged.
            previous.pause();
        }
        try {
            _stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (RuntimeException e) {
            if (previous != null) {
                previous.resume();
            }
            throw e;
        }
        if (previous != null) {
            previous.stop();
        }
    }

    /**
     * Ends the screen at the given place; the one below the top comes back.
     */
    private void close(int index) {
        ActivityController<? extends Activity> controller = _stack.remove(index);
        // Only closing the top screen pauses and stops it, clears the menu, and brings the new top
        // back through restart and resume; a lower screen was already stopped and is only
        // destroyed.
        if (index == _stack.size()) {
            controller.pause().stop();
            _menu = null;
            if (top() != null) {
                top().restart().resume();
            }
        }
        controller.destroy();
    }

    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Picks the most recently shown dialog that is still showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * Prints the screen when it changed, a new toast and new notifications. Only the topmost
     * layer (dialog, else menu, else screen) can be reached by the commands.
     */
    private void show() {
        StringBuilder out = new StringBuilder();
        Activity activity = top().get();
        out.append("---- ").append(activity.getClass().getSimpleName()).append('\n');
        _targets.clear();
        // Each later layer clears the targets before adding its own, which is what limits commands
        // to the topmost layer.
        walk(activity.getWindow().getDecorView(), out, null);
        if (_menu != null) {
            out.append("  -- menu\n");
            _targets.clear();
            for (int i = 0; i < _menu.size(); i++) {
                MenuItem item = _menu.getItem(i);
                if (item.isVisible()) {
                    out.append("    * ").append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)").append('\n');
                    target(String.valueOf(item.getTitle()), null, null).item = item;
                }
            }
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("  -- dialog\n");
            _targets.clear();
            walk(dialog.getWindow().getDecorView(), out, null);
        }
        if (!out.toString().equals(_screen)) {
            _screen = out.toString();
            System.out.print(_screen);
        }
        // Only the latest toast's text is printed, so several toasts between two checks are
        // reported as one.
        if (ShadowToast.shownToastCount() > _toasts) {
            _toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (StatusBarNotification posted : shadowOf(notificationManager()).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // add returns false for a notification printed before, so each one appears once.
            if (_notifications.add(n)) {
                System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /**
     * Copies row, list and position from row, so a view inside a list row stays tied to that row;
     * a null row means outside any list.
     */
    private Target target(String label, View view, Target row) {
        Target target = new Target();
        target.label = label;
        target.view = view;
        if (row != null) {
            target.row = row.row;
            target.list = row.list;
            target.position = row.position;
        }
        _targets.add(target);
        return target;
    }

    private void walk(View view, StringBuilder out, Target row) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Renders at most the first 100 items. An item on screen is child (position minus
            // first visible position), so item 7 with 5 first visible is child 2; any other item
            // is built from the adapter.
            for (int i = 0; i < Math.min(list.getAdapter().getCount(), 100); i++) {
                int child = i - list.getFirstVisiblePosition();
                Target inRow = new Target();
                inRow.list = list;
                inRow.position = i;
                inRow.row = child >= 0 && child < list.getChildCount() ? list.getChildAt(child) : list.getAdapter().getView(i, null, list);
                StringBuilder line = new StringBuilder();
                walk(inRow.row, line, inRow);
                // Each row prints as one line with its texts joined by " |", and also becomes a
                // target labelled with those texts joined by spaces.
                out.append("    - ").append(line.toString().trim().replace("\n", " |")).append('\n');
                target(line.toString().trim().replace("\n", " "), inRow.row, inRow);
            }
            return;
        }
        // A TextView shows its text. Any other view shows its content description in parentheses,
        // or nothing. The label used for matching keeps the unbracketed text.
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : view.getContentDescription() != null ? view.getContentDescription().toString() : "";
        String shown = view instanceof TextView || text.length() == 0 ? text : "(" + text + ")";
        if (view instanceof EditText) {
            CharSequence hint = ((EditText) view).getHint();
            // An empty field shows its hint followed by "...", so an empty field hinted Filter
            // prints [Filter...].
            shown = "[" + (text.length() > 0 || hint == null ? text : hint + "...") + "]";
        } else if (view instanceof CompoundButton) {
            shown = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
        } else if (view instanceof Button) {
            shown = "<" + text + ">";
        } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            shown = "[" + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() + "]";
        } else if (view instanceof TextView && text.length() > 0 && view.isSelected() && row == null) {
            shown = text + " *";
        }
        if (shown.length() > 0) {
            out.append(row == null ? "  " : " ").append(shown).append('\n');
            target(text, view, row);
            if (view instanceof CompoundButton) {
                // A check box can also be found by its printed form, with the [x] or [ ] mark in
                // front.
                target(shown.trim(), view, row);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), out, row);
            }
        }
    }

    /**
     * The target showing TEXT, or for "ROW / TEXT" the one showing TEXT in the list row showing ROW.
     */
    private Target find(String text) {
        // Splits only at the first " / ". The first part must match a row target, and the second
        // is then sought only among targets inside that row's view.
        String[] parts = text.split(" / ", 2);
        if (parts.length == 1) {
            return find(text, false, null);
        }
        Target row = find(parts[0], true, null);
        return row == null ? null : find(parts[1], true, row.row);
    }

    /**
     * The whole text before a part of it, and a view taking taps itself (a button) before one
     * inside another (a tab's label); only in list rows when inRow, only in the given row if any.
     */
    private Target find(String text, boolean inRow, View row) {
        Target found = null;
        int best = 0;
        for (Target target : _targets) {
            if ((inRow && target.row == null) || (row != null && target.row != row)) {
                continue;
            }
            // A case-insensitive exact match scores 3, a substring 1, and a clickable view adds 1;
            // only a strictly higher score replaces the current choice, so ties keep the earliest
            // target. For "play", a clickable "Play all" scores 2 and a plain "Play" scores 3.
            int score = target.label.equalsIgnoreCase(text) ? 3 : target.label.toLowerCase().contains(text.toLowerCase()) ? 1 : 0;
            score += score > 0 && target.view != null && target.view.isClickable() ? 1 : 0;
            if (score > best) {
                found = target;
                best = score;
            }
        }
        return found;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean command(String line) throws Exception {
        String verb = line.split(" ", 2)[0];
        // The text is everything after the verb, trimmed; it is empty when the command has no
        // argument.
        String text = line.substring(verb.length()).trim();
        Activity activity = top().get();
        Menu menu = _menu;
        // Any command closes an open menu, and the saved copy makes back only close it.
        _menu = null;
        if (verb.equals("quit")) {
            return false;
        } else if (verb.equals("tap") || verb.equals("long")) {
            Target target = find(text);
            if (target == null) {
                System.out.println("(nothing shows \"" + text + "\")");
            } else {
                tap(activity, target, verb.equals("long"));
            }
        } else if (verb.equals("type")) {
            Dialog dialog = dialog();
            View root = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
            // Uses the focused field of the front window, otherwise the first visible field in
            // view order; setText replaces the field's whole content.
            EditText edit = root.findFocus() instanceof EditText ? (EditText) root.findFocus() : firstEdit(root);
            if (edit == null) {
                System.out.println("(no text field)");
            } else {
                edit.requestFocus();
                edit.setText(text);
            }
        } else if (verb.equals("back") && menu == null) {
            key(dialog() != null ? dialog() : activity, KeyEvent.KEYCODE_BACK);
        } else if (verb.equals("search")) {
            activity.onSearchRequested();
        } else if (verb.equals("menu")) {
            _menu = new RoboMenu(activity);
            // Android shows a menu only when both create and prepare return true, and no menu
            // opens over a dialog.
            if (dialog() != null || !activity.onCreateOptionsMenu(_menu) || !activity.onPrepareOptionsMenu(_menu)) {
                _menu = null;
                System.out.println("(no menu)");
            }
        } else if (verb.equals("notification")) {
            StatusBarNotification newest = null;
            for (StatusBarNotification posted : shadowOf(notificationManager()).getActiveNotifications()) {
                // Takes the newest by post time; on equal times, >= lets the later one in the list
                // win.
                if (newest == null || posted.getNotification().when >= newest.getNotification().when) {
                    newest = posted;
                }
            }
            if (newest == null) {
                System.out.println("(no notification)");
            } else {
                // An auto-cancel notification is removed before its content intent is sent, as
                // tapping it in the status bar would do.
                if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notificationManager().cancel(newest.getTag(), newest.getId());
                }
                newest.getNotification().contentIntent.send();
            }
        } else if (!verb.equals("back")) {
            System.out.println("(commands: tap TEXT, tap ROW / TEXT, long TEXT, type TEXT, back, menu, search, notification, quit)");
        }
        return true;
    }

    private void tap(Activity activity, Target target, boolean longPress) {
        if (target.item != null) {
            // If the screen does not handle the item, the item's own intent, when it has one, is
            // started.
            if (!activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, target.item) && target.item.getIntent() != null) {
                activity.startActivity(target.item.getIntent());
            }
            return;
        }
        // Climbs from the target view to the first ancestor that takes the tap, so a label inside
        // a clickable layout clicks the layout; the climb stops at the list so rows are not
        // clicked as plain views.
        for (View view = target.view; view != null && view != target.list; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (longPress ? view.isLongClickable() : view.isClickable() || view.hasOnClickListeners()) {
                if (longPress) {
                    view.performLongClick();
                } else {
                    view.performClick();
                }
                return;
            }
        }
        // When nothing in the row takes a plain tap, the list gets an item click at the row's
        // position, as a tap on the row would do; long presses have no such fallback.
        if (target.list != null && !longPress) {
            target.list.performItemClick(target.row, target.position, target.list.getItemIdAtPosition(target.position));
        } else {
            System.out.println("(\"" + target.label + "\" does nothing)");
        }
    }

    /**
     * Searches depth first in child order and skips hidden subtrees.
     */
    private static EditText firstEdit(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText edit = firstEdit(((ViewGroup) view).getChildAt(i));
            if (edit != null) {
                return edit;
            }
        }
        return null;
    }

    /**
     * A key pressed and released, as Android sends it to the window in front.
     */
    private static void key(Window.Callback window, int code) {
        // Both down and up are sent, because back is acted on at the key's release.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
