/*
 * Opens the browse screen for one peer. It passes the peer across as a JSON string, because the
 * intent extra holds a string.
 */
package com.obmerix.android.adapters.menu;

import android.content.Context;
import android.content.Intent;

import com.obmerix.android.R;
import com.obmerix.android.activities.BrowsePeerActivity;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PeerListItem;

import org.json.JSONException;

/**
 * Opens the browse-peer screen for the peer (its PeerListItem JSON as the extra "peer").
 */
public class BrowsePeerMenuAction extends MenuActionBase {

    private final Peer _peer;

    public BrowsePeerMenuAction(Context context, Peer peer) {
        super(context, R.string.browse_files);
        _peer = peer;
    }

    @Override
    public void onClick() {
        try {
            // BrowsePeerActivity parses this string back through new Peer(new
            // PeerListItem(JSONObject)), so both sides must agree on PeerListItem's JSON.
            start(new Intent(getContext(), BrowsePeerActivity.class).putExtra("peer", new PeerListItem(_peer).toJSON().toString()));
        } catch (JSONException e) {
            // A Peer that cannot be written as JSON ends in an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
