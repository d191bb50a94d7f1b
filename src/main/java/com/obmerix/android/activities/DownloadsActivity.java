/*
 * Shows the list of downloads tracked by the engine's transfer manager and redraws it whenever
 * that manager notifies this activity. The constructor subscribes to the manager, onCreate routes
 * the launch intent through onNewIntent, and initComponents builds the list, header swipe, buttons
 * and status bar. When the engine or its transfer manager is missing, initComponents closes the
 * activity instead of building views. A tap on a finished-download notification with no downloads
 * listed opens the downloaded file directly and jumps to the main activity.
 */
package com.obmerix.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obmerix.android.R;
import com.obmerix.android.adapters.DownloadsListAdapter;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.ObmeRixUtils;
import com.obmerix.android.util.UIUtils;
import com.obmerix.android.views.AbstractActivity;
import com.obmerix.android.views.ObmeRixOptionsMenuBuilder;
import com.obmerix.android.views.ObmeRixStatusBar;
import com.obmerix.android.views.SidewaysSwipeTouchListener;

public class DownloadsActivity extends AbstractActivity {

    private Button _clearFinishedButton;

    private Button _stopAllButton;

    private ListView _transfersListView;

    private DownloadsListAdapter _transfersAdapter;

    private ObmeRixStatusBar _statusBar;

    private LinearLayout _header;

    public DownloadsActivity() {
        // The second argument and the menu builder are handed to AbstractActivity; the
        // subscription below is made only when the engine and its transfer manager already exist.
        super(R.layout.activity_downloads, true, new ObmeRixOptionsMenuBuilder());
        if (Engine.INSTANCE != null && Engine.INSTANCE.TRANSFER_MANAGER != null) {
            registerToSubject(Engine.INSTANCE.TRANSFER_MANAGER);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Sends the launch intent through the same path as later intents, so a notification tap is
        // handled whether it starts the activity or reaches a running one.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("fromNotification")) {
                // The file is opened straight from the notification only when there is no download
                // list to show: no engine, no manager, a null list or an empty one.
                if (Engine.INSTANCE == null || Engine.INSTANCE.TRANSFER_MANAGER == null || Engine.INSTANCE.TRANSFER_MANAGER.getDownloads() == null || Engine.INSTANCE.TRANSFER_MANAGER.getDownloads().size() == 0) {
                    Bundle extras = intent.getExtras();
                    ObmeRixUtils.openFile(extras.getString("path"), extras.getString("mime"));
                    switchActivity(ObmeRixActivity.class);
                    // Falls back to notification id 1 when the intent carries no id, so without
                    // the extra only notification 1 is cancelled.
                    ObmeRixApplication.INSTANCE.getNotificationManager().cancel(intent.getIntExtra("notificationId", 1));
                }
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        // TRANSCRIPT_MODE_NORMAL makes the list follow new rows only while its last row is
        // visible, so a user scrolled higher up is not pulled down by each update.
        _transfersListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        _transfersAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initComponents() {
        if (Engine.INSTANCE != null && Engine.INSTANCE.TRANSFER_MANAGER != null) {
            ImageButton icon = (ImageButton) findView(R.id.obmerix_sphere);
            icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            _transfersListView = (ListView) findView(R.id.ListViewTransfers);
            // The adapter is given the manager's download list itself, so notifyDataSetChanged in
            // handleMessage shows whatever that list holds at that moment.
            _transfersAdapter = new DownloadsListAdapter(this, Engine.INSTANCE.TRANSFER_MANAGER.getDownloads());
            _transfersListView.setAdapter(_transfersAdapter);

            // When a retained configuration instance exists, its first element is read as the list
            // position to scroll back to.
            Object dataHolder[] = (Object[]) getLastNonConfigurationInstance();
            if (dataHolder != null) {
                _transfersListView.setSelection(((Integer) dataHolder[0]).intValue());
            }

            _header = (LinearLayout) findView(R.id.browsePeerHeader);
            // A sideways swipe on the header closes the activity, the same as tapping the sphere
            // icon.
            final GestureDetector gestureDetector = new GestureDetector(DownloadsActivity.this, new SidewaysSwipeTouchListener(_header) {
                public void onSwipe(View view) {
                    DownloadsActivity.this.finish();
                }
            });

            _header.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            _clearFinishedButton = (Button) findView(R.id.ButtonClearFinished);
            _clearFinishedButton.setText(R.string.clear_finished);
            _clearFinishedButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Engine.INSTANCE.TRANSFER_MANAGER.clearStopped();
                }
            });

            _stopAllButton = (Button) findView(R.id.ButtonCancelAll);
            _stopAllButton.setText(R.string.stop_all_transfers);
            _stopAllButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Stopping every transfer waits for the user to confirm in a yes/no dialog;
                    // clearing finished ones above does not.
                    UIUtils.showYesNoDialog(DownloadsActivity.this, R.string.stop_all_transfers_message, R.string.stop_all_transfers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Engine.INSTANCE.TRANSFER_MANAGER.stopAll();
                        }
                    });
                }
            });

            _statusBar = (ObmeRixStatusBar) findView(R.id.ObmeRixStatusBar);
            // Registered as an observer view, so the status bar is updated together with this
            // activity.
            addObserverView(_statusBar);
            _statusBar.setFilterVisible(false);
        } else {
            finish();
        }
    }
}
