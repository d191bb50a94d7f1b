/*
 * Builds a horizontal bar entirely in code: a home button, then a status text and a filter field
 * that split the remaining width. The status text is recomputed by refresh at construction, on
 * registerToSubjects, and on every message PEER_MANAGER sends to the main-thread handler. Callers
 * pair registerToSubjects with unregisterFromSubjects so the handler does not stay attached to the
 * manager.
 */
package com.obmerix.android.views;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmerix.android.R;
import com.obmerix.android.activities.ObmeRixActivity;
import com.obmerix.android.services.Engine;

/**
 * The bar over a screen: the home action (the main screen's Browse tab), the connection state with
 * the number of peers, and a filter field. While registered it follows PEER_MANAGER's codes.
 */
public class ObmeRixStatusBar extends LinearLayout {

    private final ImageButton _home;
    private final TextView _status;
    private final EditText _filter;
    /**
     * Any message triggers a full refresh on the UI thread; the message's code and content are not
     * read.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            refresh();
        }
    };

    public ObmeRixStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.bar);
        _home = new ImageButton(context);
        _home.setImageResource(R.drawable.icon);
        _home.setContentDescription(context.getString(R.string.home));
        _home.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                goHome();
            }
        });
        addView(_home);
        _status = new TextView(context);
        _status.setTextColor(0xFFFFFFFF);
        _status.setPadding(8, 0, 8, 0);
        // Width 0 with weight 1 gives the status text and the filter equal halves of whatever
        // space the home button leaves.
        addView(_status, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        _filter = new EditText(context);
        _filter.setId(R.id.status_bar_filter);
        _filter.setHint(R.string.filter);
        addView(_filter, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        refresh();
    }

    public void setFilterVisible(boolean visible) {
        _filter.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHomeMenuActionVisible(boolean visible) {
        _home.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void registerToSubjects() {
        // The engine may not exist yet. In that case no observer is added, but refresh still runs
        // and shows the disconnected text.
        if (Engine.INSTANCE != null) {
            Engine.INSTANCE.PEER_MANAGER.addObserver(_handler);
        }
        refresh();
    }

    public void unregisterFromSubjects() {
        if (Engine.INSTANCE != null) {
            Engine.INSTANCE.PEER_MANAGER.removeObserver(_handler);
        }
    }

    private void goHome() {
        Context context = getContext();
        // Inside the main screen, switching tabs avoids starting a second instance. From any other
        // screen, the flags clear the screens above an existing main screen and reuse it.
        if (context instanceof ObmeRixActivity) {
            ((ObmeRixActivity) context).showBrowseTab();
        } else {
            context.startActivity(new Intent(context, ObmeRixActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    private void refresh() {
        // Only engine state 4 counts as connected; a missing engine or any other state shows
        // disconnected. With 3 peers, the connected string is formatted with 3.
        if (Engine.INSTANCE == null || Engine.INSTANCE.STATE != 4) {
            _status.setText(R.string.status_disconnected);
        } else {
            _status.setText(getContext().getString(R.string.status_connected, Engine.INSTANCE.PEER_MANAGER.getPeers().size()));
        }
    }
}
