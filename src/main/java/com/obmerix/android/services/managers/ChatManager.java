package com.obmerix.android.services.managers;

import com.obmerix.android.models.ChatMessage;

/**
 * (skeleton)
 */
public final class ChatManager extends AbstractManager<ChatMessage> {

    @Override
    public void onMessageReceived(ChatMessage message) {
    }
}
