package com.obmerix.android.adapters.menu;

import android.content.Context;

import com.obmerix.android.R;
import com.obmerix.android.adapters.SearchResultAdapter;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.Peer;

import java.util.List;

/**
 * Downloads each checked file from the peer at the same index, then shows the downloads.
 */
public class DownloadCheckedMenuAction extends DownloadMenuAction {

    public DownloadCheckedMenuAction(Context context, SearchResultAdapter adapter, List<FileDescriptor> fds, List<Peer> peers) {
        super(context, R.string.download_checked, adapter, fds, peers);
    }
}
