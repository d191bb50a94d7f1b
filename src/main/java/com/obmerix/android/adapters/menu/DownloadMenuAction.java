/*
 * Queues downloads from search results and then opens the downloads screen. The public constructor
 * wraps a single file and peer in one-element lists, so onClick handles single and checked
 * downloads the same way.
 */
package com.obmerix.android.adapters.menu;

import android.content.Context;

import com.obmerix.android.R;
import com.obmerix.android.activities.DownloadsActivity;
import com.obmerix.android.adapters.SearchResultAdapter;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.Peer;
import com.obmerix.android.services.Engine;

import java.util.Collections;
import java.util.List;

/**
 * Downloads the file from the peer, then shows the downloads.
 */
public class DownloadMenuAction extends MenuActionBase {

    private final SearchResultAdapter _adapter;
    /**
     * Parallel to _peers: file i is fetched from peer i.
     */
    private final List<FileDescriptor> _fds;
    private final List<Peer> _peers;

    public DownloadMenuAction(Context context, SearchResultAdapter adapter, FileDescriptor fd, Peer peer) {
        // Wraps the single file and peer as lists of one, so onClick runs its loop exactly once.
        this(context, R.string.download, adapter, Collections.singletonList(fd), Collections.singletonList(peer));
    }

    /**
     * Package-private so subclasses can supply their own label along with matching lists.
     */
    DownloadMenuAction(Context context, int textResId, SearchResultAdapter adapter, List<FileDescriptor> fds, List<Peer> peers) {
        super(context, textResId);
        _adapter = adapter;
        _fds = fds;
        _peers = peers;
    }

    @Override
    public void onClick() {
        // _peers must be at least as long as _fds. With files [a, b] and peers [p, q], a comes
        // from p and b comes from q.
        for (int i = 0; i < _fds.size(); i++) {
            Engine.INSTANCE.TRANSFER_MANAGER.requestDownload(_peers.get(i), _fds.get(i));
        }
        // The adapter is redrawn before the screen switches.
        _adapter.notifyDataSetChanged();
        _adapter.switchActivity(DownloadsActivity.class);
    }
}
