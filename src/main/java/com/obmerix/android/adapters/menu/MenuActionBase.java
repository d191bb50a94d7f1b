/*
 * The base for the menu actions here, with two shared helpers. start opens a screen from whatever
 * Context the action holds. send passes a chat message to CHAT_MANAGER.
 */
package com.obmerix.android.adapters.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obmerix.android.models.ChatMessage;
import com.obmerix.android.services.Engine;
import com.obmerix.android.views.MenuAction;

/**
 * What the menu actions share: starting a screen and sending a chat message.
 */
abstract class MenuActionBase extends MenuAction {

    MenuActionBase(Context context, int textResId) {
        super(context, textResId);
    }

    void start(Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a Context that is not
        // an Activity.
        if (!(getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(intent);
    }

    /**
     * Static because sending uses only the engine, not the action's context.
     */
    static void send(ChatMessage message) {
        Engine.INSTANCE.CHAT_MANAGER.sendMessage(message);
    }
}
