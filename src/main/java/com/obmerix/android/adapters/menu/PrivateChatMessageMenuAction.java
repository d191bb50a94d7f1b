/*
 * Private chat with one peer. onClick shows a dialog holding a text box, and the send button
 * passes the text to the chat manager addressed to that peer.
 */
package com.obmerix.android.adapters.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.obmerix.android.R;
import com.obmerix.android.models.ChatMessage;
import com.obmerix.android.models.Peer;

/**
 * Asks for a text and sends it to the peer alone.
 */
public class PrivateChatMessageMenuAction extends MenuActionBase {

    private final Peer _peer;

    public PrivateChatMessageMenuAction(Context context, Peer peer) {
        super(context, R.string.private_chat);
        _peer = peer;
    }

    @Override
    public void onClick() {
        final EditText text = new EditText(getContext());
        // The title joins the action's label and the peer's nickname.
        new AlertDialog.Builder(getContext()).setTitle(getText() + ": " + _peer.getNickname()).setView(text)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Whitespace-only text is not sent, but the text that is sent keeps its
                        // outer spaces because only the check trims.
                        if (text.getText().toString().trim().length() > 0) {
                            send(new ChatMessage(text.getText().toString(), _peer));
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
