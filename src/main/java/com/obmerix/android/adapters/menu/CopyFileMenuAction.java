package com.obmerix.android.adapters.menu;

import android.content.Context;

import com.obmerix.android.R;
import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.Peer;

/**
 * Puts the file and the peer that has it on the app's clipboard, to share in the chat.
 */
public class CopyFileMenuAction extends MenuActionBase {

    private final FileDescriptor _fd;
    private final Peer _peer;

    public CopyFileMenuAction(Context context, FileDescriptor fd, Peer peer) {
        super(context, R.string.copy);
        _fd = fd;
        _peer = peer;
    }

    @Override
    public void onClick() {
        ObmeRixApplication.CLIPBOARD.setObjs(_fd, _peer);
    }
}
