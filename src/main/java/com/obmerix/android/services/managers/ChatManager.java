package com.obmerix.android.services.managers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obmerix.android.R;
import com.obmerix.android.activities.ObmeRixActivity;
import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.core.Log;
import com.obmerix.android.models.ChatMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chat: {@code sendMessage(message)} sends to the peer of its destinationUUID, or to all peers
 * when it has none, and keeps it (its peer is this device); {@code onMessageReceived} keeps a
 * message from a known peer (the sender becomes message.peer, its time of arrival is now, a
 * duplicate is dropped; a shared file of this device gets its path), counts it unread ({@code getNumUnreadMessages},
 * {@code resetUnreadMessageCount}, which tells the observers too, so the badge clears), tells the observers with code 10 and posts a notification that
 * opens ObmeRixActivity with the extra fromNotification. {@code getMessages()} is a copy of the
 * kept messages, oldest first; the observers also get 10 when this device sends one.
 */
public final class ChatManager extends AbstractManager<ChatMessage> {

    private static final String TAG = "FW.ChatManager";

    private static final String CHANNEL_ID = "chat";

    private final List<ChatMessage> _messages = new ArrayList<ChatMessage>();
    private int _numUnreadMessages;

    public synchronized List<ChatMessage> getMessages() {
        return new ArrayList<ChatMessage>(_messages);
    }

    public synchronized int getNumUnreadMessages() {
        return _numUnreadMessages;
    }

    public void resetUnreadMessageCount() {
        synchronized (this) {
            _numUnreadMessages = 0;
        }
        notifyObservers(10);
    }

    public void sendMessage(ChatMessage message) {
        message.peer = Engine.INSTANCE.PEER_MANAGER.getMe();
        message.timeOfArrival = System.currentTimeMillis();
        if (message.destinationUUID == null) {
            Engine.INSTANCE.PEER_MANAGER.peerBroadcast(message, true);
        } else {
            Peer destination = Engine.INSTANCE.PEER_MANAGER.findPeerByUUID(message.destinationUUID);
            if (destination == null) {
                Log.w(TAG, "Chat message to an unknown peer not sent");
                return;
            }
            message.setDestination(destination);
            Engine.INSTANCE.MESSAGE_COURIER.addElement(message);
        }
        synchronized (this) {
            _messages.add(message);
        }
        notifyObservers(10);
    }

    @Override
    public void onMessageReceived(ChatMessage message) {
        // a message to all reaches this device too: it is kept already
        if (Arrays.equals(message.getUUID(), GlobalVariables.UUID)) {
            return;
        }
        message.peer = Engine.INSTANCE.PEER_MANAGER.findPeerByUUID(message.getUUID());
        // a file of this device that another peer shares: peers are not told its path
        if (message.fileDescriptor != null && Arrays.equals(message.fileOwnerUUID, GlobalVariables.UUID)) {
            message.fileDescriptor.path = Engine.INSTANCE.LIBRARIAN.getFilePath(message.fileDescriptor.fileType, message.fileDescriptor.id);
        }
        message.timeOfArrival = System.currentTimeMillis();
        synchronized (this) {
            if (message.peer == null || _messages.contains(message)) {
                Log.v(TAG, "Dropped a chat message from " + message.peer);
                return;
            }
            _messages.add(message);
            _numUnreadMessages++;
        }
        notifyObservers(10);
        postNotification(message);
    }

    private void postNotification(ChatMessage message) {
        Context context = ObmeRixApplication.INSTANCE;
        Intent intent = new Intent(context, ObmeRixActivity.class).putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        UIUtils.showNotification(10, CHANNEL_ID, context.getString(R.string.app_name), message.peer.getNickname(), message.text, pending);
    }
}
