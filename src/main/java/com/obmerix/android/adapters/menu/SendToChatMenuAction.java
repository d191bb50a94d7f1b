package com.obmerix.android.adapters.menu;

import android.content.Context;

import com.obmerix.android.R;
import com.obmerix.android.models.ChatMessage;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.Peer;

import java.util.Collections;
import java.util.List;

/**
 * Sends all peers a chat message for each file, carrying it and its owner (the peer at the same
 * index, or the one owner).
 */
public class SendToChatMenuAction extends MenuActionBase {

    private final List<FileDescriptor> _fds;
    private final List<Peer> _owners;

    public SendToChatMenuAction(Context context, List<FileDescriptor> fds, List<Peer> owners) {
        super(context, R.string.send_to_chat);
        _fds = fds;
        _owners = owners;
    }

    public SendToChatMenuAction(Context context, List<FileDescriptor> fds, Peer owner) {
        this(context, fds, Collections.nCopies(fds.size(), owner));
    }

    @Override
    public void onClick() {
        for (int i = 0; i < _fds.size(); i++) {
            send(new ChatMessage(getContext().getString(R.string.shared_file, _fds.get(i).title), null, _fds.get(i), _owners.get(i)));
        }
    }
}
