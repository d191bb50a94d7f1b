/*
 * Shares a file with one peer as a chat message. _peer receives the message, and _owner is the
 * peer that holds the file.
 */
package com.obmerix.android.adapters.menu;

import android.content.Context;

import com.obmerix.android.R;
import com.obmerix.android.models.ChatMessage;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.Peer;

/**
 * Sends the peer a chat message carrying the copied file and its owner.
 */
public class ShareFileMenuAction extends MenuActionBase {

    private final Peer _peer;
    private final FileDescriptor _fd;
    private final Peer _owner;

    public ShareFileMenuAction(Context context, Peer peer, FileDescriptor fd, Peer owner) {
        super(context, R.string.share_file);
        _peer = peer;
        _fd = fd;
        _owner = owner;
    }

    @Override
    public void onClick() {
        // The message text comes from R.string.shared_file with the file's title.
        send(new ChatMessage(getContext().getString(R.string.shared_file, _fd.title), _peer, _fd, _owner));
    }
}
