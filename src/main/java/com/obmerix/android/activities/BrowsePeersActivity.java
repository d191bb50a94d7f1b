/*
 * Lists the peers PEER_MANAGER reports. refresh copies getPeers() into the adapter's list and
 * redraws it, on every resume and on each peer code. Tapping a row hands its Peer to
 * BrowsePeerMenuAction, which opens that peer's file list.
 */
package com.obmerix.android.activities;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obmerix.android.R;
import com.obmerix.android.adapters.menu.BrowsePeerMenuAction;
import com.obmerix.android.models.Peer;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.ObmeRixUtils;
import com.obmerix.android.views.AbstractActivity;
import com.obmerix.android.views.AbstractListAdapter;
import com.obmerix.android.views.ObmeRixOptionsMenuBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The Browse tab: the peers PEER_MANAGER knows, listed again on its codes (10001-10004).
 */
public class BrowsePeersActivity extends AbstractActivity {

    /**
     * The adapter's backing list, refilled in place by refresh.
     */
    private final List<Peer> _peers = new ArrayList<Peer>();

    private PeerListAdapter _adapter;

    public BrowsePeersActivity() {
        super(R.layout.activity_browse_peers, true, new ObmeRixOptionsMenuBuilder());
    }

    @Override
    protected void initComponents() {
        ListView list = (ListView) findView(R.id.browse_peers_list);
        // When the peer list is empty, the empty view shows in its place.
        list.setEmptyView(findView(R.id.browse_peers_empty));
        _adapter = new PeerListAdapter(this, _peers);
        list.setAdapter(_adapter);
        registerToSubject(Engine.INSTANCE.PEER_MANAGER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here makes the list current each time the screen returns to the front, not
        // only after a peer message.
        refresh();
    }

    @Override
    protected void handleMessage(Message msg) {
        // Both ends of the range are included, so codes 10001, 10002, 10003 and 10004 all refresh
        // the list.
        if (msg.what >= 10001 && msg.what <= 10004) {
            refresh();
        }
    }

    /**
     * Takes a fresh copy of the manager's peers each time, so peers that have left disappear from
     * the list.
     */
    private void refresh() {
        _peers.clear();
        _peers.addAll(Engine.INSTANCE.PEER_MANAGER.getPeers());
        _adapter.notifyDataSetChanged();
    }

    /**
     * Static, so it holds no activity reference and reaches resources through getContext.
     */
    private static final class PeerListAdapter extends AbstractListAdapter<Peer> {

        PeerListAdapter(Context context, List<Peer> peers) {
            super(context, peers, R.layout.view_peer_list_item);
        }

        @Override
        protected void populateView(View view, Peer peer) {
            ((TextView) findView(view, R.id.peer_nickname)).setText(ObmeRixUtils.isMe(peer) ? "Me (" + peer.getNickname() + ")" : peer.getNickname());
            ((TextView) findView(view, R.id.peer_num_files)).setText(peer.getNumSharedFiles() + " " + getContext().getString(R.string.files));
        }

        @Override
        protected void onItemClicked(View view) {
            // Relies on the row's tag being its Peer. The cast fails for any other tag.
            new BrowsePeerMenuAction(getContext(), (Peer) view.getTag()).onClick();
        }
    }
}
