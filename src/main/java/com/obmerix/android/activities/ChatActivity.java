/*
 * Shows CHAT_MANAGER's messages and sends new ones. refresh copies getMessages() into the
 * adapter's list on every resume and on code 10. The send button trims the box's text and ignores
 * it if empty, otherwise clears the box and hands a ChatMessage with a null peer to the manager.
 */
package com.obmerix.android.activities;

import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obmerix.android.R;
import com.obmerix.android.adapters.ChatListAdapter;
import com.obmerix.android.models.ChatMessage;
import com.obmerix.android.services.Engine;
import com.obmerix.android.views.AbstractActivity;
import com.obmerix.android.views.ObmeRixOptionsMenuBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The Chat tab: CHAT_MANAGER's messages, listed again on its code 10, and a box to send one to
 * all peers.
 */
public class ChatActivity extends AbstractActivity {

    /**
     * The adapter's backing list, refilled in place by refresh.
     */
    private final List<ChatMessage> _messages = new ArrayList<ChatMessage>();
    private ChatListAdapter _adapter;
    private EditText _text;

    public ChatActivity() {
        super(R.layout.activity_chat, true, new ObmeRixOptionsMenuBuilder());
    }

    @Override
    protected void initComponents() {
        _adapter = new ChatListAdapter(this, _messages);
        ((ListView) findView(R.id.chat_list)).setAdapter(_adapter);
        _text = (EditText) findView(R.id.chat_text);
        final View button = findView(R.id.chat_send);
        clickOnEnter(_text, button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimming means a box of only spaces sends nothing, and the text that is sent has
                // no outer spaces.
                String text = _text.getText().toString().trim();
                if (text.length() > 0) {
                    // The box is cleared before the send call.
                    _text.setText("");
                    Engine.INSTANCE.CHAT_MANAGER.sendMessage(new ChatMessage(text, null));
                }
            }
        });
        registerToSubject(Engine.INSTANCE.CHAT_MANAGER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == 10) {
            refresh();
        }
    }

    /**
     * Takes the whole list from the manager again on each call rather than appending only new
     * messages.
     */
    private void refresh() {
        _messages.clear();
        _messages.addAll(Engine.INSTANCE.CHAT_MANAGER.getMessages());
        _adapter.notifyDataSetChanged();
    }

    /**
     * Public so other code can add text to the message being typed. The text goes at the end of
     * what is already there, and focus moves to the box.
     */
    public void appendEditText(String text) {
        _text.append(text);
        _text.requestFocus();
    }
}
