/*
 * Main tabbed screen: it creates the logger and engine in its constructor, hosts the peers, search
 * and chat tabs, and runs the startup sequence on each resume. That sequence shows the terms
 * dialog, then the initial-settings dialog when needed, then starts a connection attempt while the
 * engine is idle or sleeping. CountDownLatches tie the steps together, and a pool thread waits on
 * each latch so that the UI thread never blocks. Intent extras and actions can select a tab, ask
 * the user to install a downloaded update, or end the process. Chat-manager messages keep an
 * unread-count badge on the chat tab current.
 */
package com.obmerix.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.obmerix.android.R;
import com.obmerix.android.core.ConnectionStarter;
import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.core.CoreLibrarian;
import com.obmerix.android.core.CoreLog;
import com.obmerix.android.core.Log;
import com.obmerix.android.services.Engine;
import com.obmerix.android.stats.SocketControllerStats;
import com.obmerix.android.stats.ThreadPoolStats;
import com.obmerix.android.util.CoreUtils;
import com.obmerix.android.util.FileUtils;
import com.obmerix.android.util.ObmeRixUtils;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.UIUtils;
import com.obmerix.android.views.ObmeRixOptionsMenuBuilder;
import com.obmerix.android.views.ObmeRixStatusBar;
import com.obmerix.android.views.InitialSettingsDialog;
import com.obmerix.android.views.LabelAndIconIndicatorStrategy;
import com.obmerix.android.views.TOS;
import com.obmerix.android.views.TabActivity;
import com.obmerix.android.views.TabImageView;

import java.util.concurrent.CountDownLatch;

/**
 * 
 * ObmeRix's main application
 * 
 */
public class ObmeRixActivity extends TabActivity {

    private static final String TAG = "FW.ObmeRixActivity";

    private TabHost _tabHost;

    private TabImageView _chatTabIndicator;

    private ObmeRixStatusBar _statusBar;

    /**
     * Public Default Constructor, to be used by Android.
     */
    public ObmeRixActivity() {
        super(new ObmeRixOptionsMenuBuilder());
        // init must run before the subscription because it creates Engine.INSTANCE, which is read
        // on the next line.
        init();
        registerToSubject(Engine.INSTANCE.CHAT_MANAGER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android accepts window features only before content is set, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_obmerix);

        initializeTabs();

        _statusBar = (ObmeRixStatusBar) findViewById(R.id.ObmeRixStatusBar);
        _statusBar.setFilterVisible(false);
        _statusBar.setHomeMenuActionVisible(false);

        // Sends the launch intent through the same handling as intents delivered later to the
        // running activity.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();

        if (intent.hasExtra("shutdown")) {
            finish();
            // The "shutdown" extra ends the whole process, not just this screen.
            System.exit(1);
        } else if (intent.hasExtra("search")) {
            _tabHost.setCurrentTabByTag("search");
            // Returns early so that a search request skips the notification and update checks
            // below.
            return;
        }

        if (action == null) {
            if (intent.getBooleanExtra("fromNotification", false)) {
                _tabHost.setCurrentTabByTag("chat");
            }
        } else if (action.equals(Engine.ADVICE_UPDATE)) {
            adviceUserToUpdate();
        }
    }

    @Override
    protected void handleMessage(Message message) {
        int numUnreadMessages;

        // 10: chat message received
        if (message.what == 10) {
            if (_chatTabIndicator != null) {
                numUnreadMessages = Engine.INSTANCE.CHAT_MANAGER.getNumUnreadMessages();
                if (numUnreadMessages > 0) {
                    // Example: 3 unread messages put "3" on the chat tab; a count of 0 clears the
                    // text.
                    _chatTabIndicator.setText(String.valueOf(numUnreadMessages));
                } else {
                    _chatTabIndicator.setText(null);
                }
            }
        }
    }

    private void adviceUserToUpdate() {
        // Runs only when the installer file whose path ObmeRixApplication sets in onCreate has
        // been written.
        if (FileUtils.UPDATE_INSTALLER_PATH.exists()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setIcon(R.drawable.icon);
            alert.setTitle(getString(R.string.update_title));

            //in case the update message was empty
            if (GlobalVariables.UPDATE_MESSAGE == null || GlobalVariables.UPDATE_MESSAGE.length() == 0) {
                alert.setMessage(R.string.update_message);
            } else {
                alert.setMessage(GlobalVariables.UPDATE_MESSAGE);
            }
            alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Engine services are stopped before the APK is handed to the package
                    // installer by its MIME type.
                    Engine.INSTANCE.stopServices(true);
                    ObmeRixUtils.openFile(FileUtils.UPDATE_INSTALLER_PATH.getAbsolutePath(), "application/vnd.android.package-archive");
                }
            });

            alert.setNegativeButton(R.string.next_time, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    private View addTab(TabHost tabHost, String tag, String title, int resId, Intent intent) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tag);
        TabWidget tabWidget = tabHost.getTabWidget();
        Drawable drawable = getResources().getDrawable(resId);

        LabelAndIconIndicatorStrategy indicatorStrategy = new LabelAndIconIndicatorStrategy(this, tabWidget, title, drawable);
        View tabView = indicatorStrategy.createIndicatorView();

        spec.setIndicator(tabView);
        spec.setContent(intent);
        tabHost.addTab(spec);

        // Returns the indicator view so the caller can look up child views, as initializeTabs does
        // for the chat badge.
        return tabView;
    }

    private void initializeTabs() {
        _tabHost = getTabHost();

        Intent peersIntent = new Intent().setClass(this, BrowsePeersActivity.class);
        addTab(_tabHost, "peers", getString(R.string.browse), R.drawable.filter_small, peersIntent);

        Intent searchIntent = new Intent().setClass(this, SearchActivity.class);
        addTab(_tabHost, "search", getString(R.string.search_label), R.drawable.search_tab, searchIntent);

        Intent chatIntent = new Intent().setClass(this, ChatActivity.class);
        View tabView = addTab(_tabHost, "chat", getString(R.string.activity_chat_name), R.drawable.chat_tab, chatIntent);
        _chatTabIndicator = (TabImageView) tabView.findViewById(R.id.tab_indicator_icon);

        // Selected before the change listener is attached, so this first selection skips the
        // connection check.
        _tabHost.setCurrentTabByTag("peers");

        _tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // 4: engine connected
                if (Engine.INSTANCE.STATE != 4 && !tabId.equals("peers")) {
                    UIUtils.showShortMessage(ObmeRixActivity.this, R.string.please_connect);
                    _tabHost.setCurrentTabByTag("peers");
                } else {
                    if (_statusBar != null) {
                        _statusBar.setHomeMenuActionVisible(!tabId.equals("peers"));
                    }

                    if (tabId.equals("chat")) {
                        // Opening the chat tab counts its messages as read, and the next chat
                        // message updates the badge.
                        Engine.INSTANCE.CHAT_MANAGER.resetUnreadMessageCount();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The startup sequence starts again on every resume; showConnectionDialog acts only while
        // the engine is in state 0 or 5.
        showEula();
        // Paired with unregisterFromSubjects in onPause, so the status bar listens only while this
        // activity is in the foreground.
        _statusBar.registerToSubjects();
    }

    private void waitAndFinishStartup(final CountDownLatch signal) {
        if (signal.getCount() == 0) {
            // An already released latch lets the next step run at once on the calling thread.
            finishStartup();
        } else {
            Engine.INSTANCE.THREAD_POOL.execute(new Runnable() {
                public void run() {
                    // Only this pool thread blocks; when the latch opens, finishStartup is posted
                    // back to the UI thread.
                    CoreUtils.await(signal);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            finishStartup();
                        }
                    });
                }
            });
        }
    }

    private void showEula() {
        final CountDownLatch signal = new CountDownLatch(1);
        boolean dialogShown = TOS.showEula(ObmeRixActivity.this, new TOS.OnTOSAcceptListener() {
            public void onAccept() {
                signal.countDown();
            }
        });

        if (!dialogShown) {
            // With no terms dialog shown, the latch is released at once, so startup continues
            // without waiting.
            signal.countDown();
        }

        waitAndFinishStartup(signal);
    }

    private void showInitialSettings() {
        final CountDownLatch signal = new CountDownLatch(1);
        new InitialSettingsDialog(ObmeRixActivity.this, new InitialSettingsDialog.OnDoneListener() {
            public void onDone() {
                Log.v("showInitialSettings", "onDone");
                signal.countDown();
                // Connects as soon as the settings are done; the latch release also makes
                // finishStartup run again, and it checks both conditions once more.
                showConnectionDialog();
            }

        }).show();
        waitAndFinishStartup(signal);
    }

    private void finishStartup() {
        // The initial-settings dialog comes first when it has never been offered or when the
        // stored first-install version is empty.
        if (!InitialSettingsDialog.offered(this) || Engine.INSTANCE.CONFIGURATION.getString("obmerix.prefs.firstInstallObmeRixVersion").equals("")) {
            showInitialSettings();
        } else {
            showConnectionDialog();
        }
    }

    private void showConnectionDialog() {
        // 0: initial state, 5: sleeping
        if (Engine.INSTANCE.STATE == 0 || Engine.INSTANCE.STATE == 5) {
            Engine.INSTANCE.startLocationTracker();
            new ConnectionStarter().connectAttempt();
            Engine.INSTANCE.checkUpdateOnServer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        _statusBar.unregisterFromSubjects();
    }

    @Override
    public boolean onSearchRequested() {
        _tabHost.setCurrentTabByTag("search");
        // Returning true marks the search key as handled after switching to the search tab.
        return true;
    }

    public void showBrowseTab() {
        // A null check guards calls made before onCreate has set _tabHost.
        if (_tabHost != null) {
            _tabHost.setCurrentTabByTag("peers");
        }
    }

    private void init() {
        // The logger is created before the engine, so the engine can log from the moment it
        // exists.
        Log.create(new CoreLog());
        Engine.create(new CoreConfiguration(), new CoreLibrarian());

        if (ObmeRixApplication.INSTANCE.isDebuggable()) {
            Log.w(TAG, "WARNING!! The application is debuggable");
        }
    }

    @SuppressWarnings("unused")
    private void testStatObjectJSONABILITY() {
        // Builds a stats object with a nested pool stats object, sends it to JSON and back, and
        // logs whether serializing both copies gives the same text.
        SocketControllerStats scs = new SocketControllerStats();
        scs.numActiveSockets = 10;
        scs.numSockets = 12;
        scs.threadPoolStats = new ThreadPoolStats();
        scs.threadPoolStats.numActiveCount = 4;
        scs.threadPoolStats.numPoolSize = 10;
        String json = scs.toJSON();
        SocketControllerStats scs2 = new SocketControllerStats().fromJSON(json);
        Log.v(TAG, "JSON is the same? " + scs.toJSON().equals(scs2.toJSON()));
    }
}
