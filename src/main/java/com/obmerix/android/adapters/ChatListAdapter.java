/*
 * Binds each chat message to a list row showing the sender's nickname, arrival time, shared-file
 * count and text, highlighting messages addressed to this device. When an attached file's owner is
 * already a known peer, the row also shows download controls for that file. Rows are reused, so
 * populateView first resets visibility, background and listeners before applying the current
 * message. Tapping the nickname adds an @-mention to the hosting ChatActivity. Tapping the
 * download button opens a file this device owns, or requests the download and switches to the
 * downloads screen.
 */
package com.obmerix.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmerix.android.R;
import com.obmerix.android.activities.ChatActivity;
import com.obmerix.android.activities.DownloadsActivity;
import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.adapters.menu.BrowsePeerMenuAction;
import com.obmerix.android.adapters.menu.PrivateChatMessageMenuAction;
import com.obmerix.android.adapters.menu.ShareFileMenuAction;
import com.obmerix.android.models.ChatMessage;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.Peer;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.ObmeRixUtils;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.UIUtils;
import com.obmerix.android.views.AbstractListAdapter;
import com.obmerix.android.views.MenuAction;
import com.obmerix.android.views.MenuAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ChatListAdapter extends AbstractListAdapter<ChatMessage> {

    /**
     * Each listener is created once and shared by every row; the row's own data reaches it through
     * the clicked view's tag or text.
     */
    private DownloadButtonClickListener _downloadButtonClickListener;
    private NicknameTextClickListener _nicknameTextClickListener;

    public ChatListAdapter(Context context, List<ChatMessage> list) {
        super(context, list, R.layout.view_chat_list_item);
        _downloadButtonClickListener = new DownloadButtonClickListener();
        _nicknameTextClickListener = new NicknameTextClickListener();
    }

    @Override
    protected void populateView(View v, ChatMessage message) {
        Peer p = message.peer;

        View downloadControls = findView(v, R.id.chat_file_download_control);
        downloadControls.setVisibility(View.GONE);
        // An attachment needs both a descriptor and its owner's UUID. The controls start hidden
        // and appear only when the owner is a known peer; otherwise an async greeting and
        // peer-list exchange with the sender starts, and the message text gets a disclaimer.
        boolean hasAttachment = message.fileDescriptor != null && message.fileOwnerUUID != null;
        boolean knowAttachmentSource = false;
        if (hasAttachment) {
            Peer peer = Engine.INSTANCE.PEER_MANAGER.findPeerByUUID(message.fileOwnerUUID);
            if (peer == null) {
                Engine.INSTANCE.PEER_MANAGER.greetAndPeerListExchangeAsync(p);
            } else {
                knowAttachmentSource = true;
                downloadControls.setVisibility(View.VISIBLE);
                populateDownloadControls(message.fileDescriptor, peer, v);
            }
        }

        ImageView pm = (ImageView) findView(v, R.id.chat_item_private_message_icon);
        // Reset to the plain look first, because a recycled row may still carry the
        // private-message highlight of an earlier message.
        pm.setVisibility(View.INVISIBLE);
        v.setBackgroundColor(Color.WHITE);

        // A destination UUID equal to this device's UUID marks the message as private to this
        // user: light blue background plus the icon.
        if (message.destinationUUID != null && Arrays.equals(message.destinationUUID, GlobalVariables.UUID)) {
            v.setBackgroundColor(0xFFC4EEFE);
            pm.setVisibility(View.VISIBLE);
        }

        TextView nn = (TextView) findView(v, R.id.chat_item_nickname);

        if (ObmeRixUtils.isMe(p)) {
            nn.setText("Me (" + p.getNickname() + ")");
            nn.setTextColor(0xFFE9A54C);
            nn.setOnClickListener(null); // a recycled row may hold another peer's listener
        } else {
            nn.setText(p.getNickname());
            nn.setTextColor(Color.BLACK);
            nn.setOnClickListener(_nicknameTextClickListener);
        }

        TextView tt = (TextView) findView(v, R.id.chat_item_time);
        // The formatted time is cached on the message, so each message's date is formatted only on
        // its first bind.
        if (message.uiTimeOfArrival == null) {
            message.uiTimeOfArrival = UIUtils.formatDate(new Date(message.timeOfArrival));
        }

        tt.setText(message.uiTimeOfArrival);

        TextView nf = (TextView) findView(v, R.id.chat_item_num_shared_files);
        nf.setText(String.valueOf(p.getNumSharedFiles()) + " " + getContext().getString(R.string.files));

        TextView ms = (TextView) findView(v, R.id.chat_item_message);

        String possibleDisclaimer = "";

        if (hasAttachment && !knowAttachmentSource) {
            possibleDisclaimer = " However you don't know the owner of the file yet. [ObmeRix is now exchanging peer lists with <" + p.getNickname()+ ">]";
        }

        // Every /me is replaced with the sender's nickname and the result is stored back in the
        // message, so later binds already see the replaced text.
        if (message.text.contains("/me"))
            message.text = message.text.replace("/me", p.getNickname());

        ms.setText(message.text + possibleDisclaimer);
    }

    /**
     * Called only once the owner peer is known, so the button always has a peer to act on.
     */
    private void populateDownloadControls(FileDescriptor fileDescriptor, Peer peer, View v) {
        ImageView fileTypeIcon = (ImageView) findView(v, R.id.browse_peer_filetype_icon);
        fileTypeIcon.setBackgroundResource(UIUtils.getFileTypeIcon(fileDescriptor.fileType));

        TextView title = (TextView) findView(v, R.id.browse_peer_file_title);
        title.setText(fileDescriptor.title);

        // audio files show the artist; others clear what a recycled row showed
        TextView fileExtra = (TextView) findView(v, R.id.browse_peer_extra_text);
        fileExtra.setText(fileDescriptor.fileType == GlobalVariables.FILE_TYPE_AUDIO ? fileDescriptor.artist : "");

        TextView fileSize = (TextView) findView(v, R.id.browse_peer_file_size);
        // Human-readable size is cached on the descriptor and computed only on first use.
        if (fileDescriptor.uiFileSize == null) {
            fileDescriptor.uiFileSize = UIUtils.getBytesInHuman(fileDescriptor.fileSize);
        }
        fileSize.setText(fileDescriptor.uiFileSize);

        ImageButton downloadButton = (ImageButton) findView(v, R.id.browse_peer_download);
        // Descriptor and owner travel in the tag as a two-element array in that order, which
        // DownloadButtonClickListener unpacks by index.
        downloadButton.setTag(new Object[] { fileDescriptor, peer });
        downloadButton.setOnClickListener(_downloadButtonClickListener);

        // A file owned by this device gets a play icon, matching the click handler that opens it
        // locally instead of downloading.
        if (ObmeRixUtils.isMe(peer)) {
            downloadButton.setImageResource(R.drawable.play);
        } else {
            downloadButton.setImageResource(R.drawable.download_round_button);
        }
    }

    /**
     * Queues the download with the owner peer, then moves to the downloads screen.
     */
    private void startDownload(FileDescriptor fd, Peer peer) {
        Engine.INSTANCE.TRANSFER_MANAGER.requestDownload(peer, fd);
        switchActivity(DownloadsActivity.class);
    }

    @Override
    protected MenuAdapter getMenuAdapter(View v){
        Context context = getContext();

        List<MenuAction> items = new ArrayList<MenuAction>();

        // The row's tag holds its ChatMessage; the peer is looked up again by the message UUID,
        // and returning null when it is unknown means no menu is shown.
        ChatMessage chatMessage = (ChatMessage) v.getTag();
        Peer peer = Engine.INSTANCE.PEER_MANAGER.findPeerByUUID(chatMessage.getUUID());

        if (peer == null) {
            return null;
        }

        items.add(new BrowsePeerMenuAction(context, peer));

        // offer sharing when the clipboard holds a file
        if (!ObmeRixApplication.CLIPBOARD.isEmpty()) {
            // Clipboard slot 0 holds the file descriptor and slot 1 its owner.
            FileDescriptor fd = (FileDescriptor) ObmeRixApplication.CLIPBOARD.getObj(0);
            Peer owner = (Peer) ObmeRixApplication.CLIPBOARD.getObj(1);

            // Sharing is skipped when the long-pressed peer already owns the clipboard file.
            if (!peer.equals(owner)) {
                items.add(new ShareFileMenuAction(context, peer, fd, owner));
            }
        }

        if (!ObmeRixUtils.isMe(peer)) {
            items.add(new PrivateChatMessageMenuAction(context, peer));
        }

        return new MenuAdapter(context, peer.getNickname(), items);
    }

    private final class NicknameTextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TextView nicknameText = (TextView) v;
            ((ChatActivity) getContext()).appendEditText("@" + nicknameText.getText().toString() + ", ");
        }
    }

    private final class DownloadButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the two-element array set in populateDownloadControls.
            Object[] tag = (Object[]) v.getTag();
            FileDescriptor fileDescriptor = (FileDescriptor) tag[0];
            // check if we own the file in this scenario
            Peer peer = (Peer) tag[1];
            // Own files open from their local path with their MIME type; any other owner means a
            // download request.
            if (ObmeRixUtils.isMe(peer)) {
                ObmeRixUtils.openFile(fileDescriptor.path, fileDescriptor.mime);
            } else {
                startDownload(fileDescriptor, peer);
            }
        }
    }
}
