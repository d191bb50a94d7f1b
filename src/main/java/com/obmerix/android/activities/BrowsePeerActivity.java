/*
 * Shows one peer's shared files. onCreate rebuilds the Peer from the intent extra. initComponents
 * asks for the per-type counts and builds one button per type, and each button asks for a page of
 * that type. handleMessage takes the replies from both managers and drops any whose UUID is not
 * this peer's. _fileType and _offset record the page last asked for, so only a reply matching both
 * is shown. _files is the adapter's backing list and is refilled in place rather than replaced.
 */
package com.obmerix.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obmerix.android.R;
import com.obmerix.android.models.BrowseResponseMessage;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.FingerResponseMessage;
import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PeerListItem;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.UIUtils;
import com.obmerix.android.views.AbstractActivity;
import com.obmerix.android.views.AbstractListAdapter;
import com.obmerix.android.views.ObmeRixOptionsMenuBuilder;
import com.obmerix.android.views.ObmeRixStatusBar;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One peer's shared files (the extra "peer", a PeerListItem's JSON): a button per file type with
 * the peer's count (FINGER_MANAGER, code 20), and the chosen type's files a page at a time
 * (BROWSE_MANAGER, code 30), each with a download button.
 */
public class BrowsePeerActivity extends AbstractActivity {

    /**
     * Serves as both the number of files asked for and the test for a further page. From offset 0,
     * Next asks for offset 20, and Next shows only when a reply holds exactly 20 files.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * This is the list FileListAdapter reads. It is cleared and refilled in place so the adapter
     * always sees the same list object.
     */
    private final List<FileDescriptor> _files = new ArrayList<FileDescriptor>();
    private Peer _peer;
    private FileListAdapter _adapter;
    private ViewGroup _types;
    private Button _next;
    /**
     * -1 until a type button is pressed. handleMessage compares each browse reply's fileType with
     * it.
     */
    private byte _fileType = -1;
    /**
     * The offset of the page last requested. A reply for any other offset is ignored.
     */
    private int _offset;

    public BrowsePeerActivity() {
        super(R.layout.activity_browse_peer, true, new ObmeRixOptionsMenuBuilder());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The "peer" extra must hold a PeerListItem's JSON. Malformed JSON becomes an
            // IllegalArgumentException, and the screen fails to be created.
            _peer = new Peer(new PeerListItem(new JSONObject(getIntent().getStringExtra("peer"))));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // _peer is filled before super.onCreate, so it is in place before the base class's
        // creation steps run.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initComponents() {
        ((TextView) findView(R.id.browse_peer_nickname)).setText(_peer.getNickname());
        ObmeRixStatusBar statusBar = (ObmeRixStatusBar) findView(R.id.ObmeRixStatusBar);
        statusBar.setFilterVisible(false);
        addObserverView(statusBar);
        _types = (ViewGroup) findView(R.id.browse_peer_types);
        String[] names = getResources().getStringArray(R.array.file_types);
        // The index into R.array.file_types becomes the file type byte. The array's order must
        // therefore match the type codes and the count order in handleMessage.
        for (int i = 0; i < names.length; i++) {
            final byte fileType = (byte) i;
            Button button = new Button(this);
            button.setText(names[i]);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _fileType = fileType;
                    // Choosing a type always starts again at its first page.
                    requestPage(0);
                }
            });
            // Buttons are added in index order. handleMessage relies on child i being type i's
            // button when it relabels them with counts.
            _types.addView(button);
        }
        _adapter = new FileListAdapter(this, _files);
        ((ListView) findView(R.id.browse_peer_files)).setAdapter(_adapter);
        _next = (Button) findView(R.id.browse_peer_next);
        _next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moves one page forward from the page last asked for, e.g. from offset 40 to
                // offset 60.
                requestPage(_offset + PAGE_SIZE);
            }
        });
        // Both subjects are registered before the finger request goes out, so its reply has a
        // listener to reach.
        registerToSubject(Engine.INSTANCE.FINGER_MANAGER);
        registerToSubject(Engine.INSTANCE.BROWSE_MANAGER);
        Engine.INSTANCE.FINGER_MANAGER.requestFinger(_peer);
    }

    /**
     * Empties the list and hides Next at once, so the previous page never stays on screen while
     * the new one is awaited. It records the offset first, so the reply can be matched against it.
     */
    private void requestPage(int offset) {
        _offset = offset;
        _files.clear();
        _adapter.notifyDataSetChanged();
        _next.setVisibility(View.GONE);
        Engine.INSTANCE.BROWSE_MANAGER.requestBrowse(_peer, _fileType, offset, PAGE_SIZE);
    }

    @Override
    protected void handleMessage(Message msg) {
        // Drops anything that is not an ObmeRixMessage, and any message for another peer. Both
        // reply kinds below share this check.
        if (!(msg.obj instanceof ObmeRixMessage) || !Arrays.equals(((ObmeRixMessage) msg.obj).getUUID(), _peer.getUUID())) {
            return;
        }
        if (msg.what == 20) {
            FingerResponseMessage finger = (FingerResponseMessage) msg.obj;
            // The counts go in the same order as the type buttons: audio, picture, video,
            // document, ringtone, application.
            int[] counts = { finger.getNumSharedAudioFiles(), finger.getNumSharedPictureFiles(), finger.getNumSharedVideoFiles(),
                    finger.getNumSharedDocumentFiles(), finger.getNumSharedRingtoneFiles(), finger.getNumSharedApplicationFiles() };
            String[] names = getResources().getStringArray(R.array.file_types);
            for (int i = 0; i < counts.length; i++) {
                ((Button) _types.getChildAt(i)).setText(names[i] + " (" + counts[i] + ")");
            }
        } else if (msg.what == 30) {
            BrowseResponseMessage page = (BrowseResponseMessage) msg.obj;
            // Drops late replies. If the user asks for offset 20 and then picks another type, a
            // page that still arrives for offset 20 of the old type is not shown.
            if (page.fileType == _fileType && page.offset == _offset) {
                _files.clear();
                _files.addAll(page.fileDescriptors);
                _adapter.notifyDataSetChanged();
                // A full page of 20 shows Next, and 7 files hide it. When the peer has exactly 20
                // files, Next still shows and leads to an empty page.
                _next.setVisibility(page.fileDescriptors.size() == PAGE_SIZE ? View.VISIBLE : View.GONE);
            }
        }
    }

    private final class FileListAdapter extends AbstractListAdapter<FileDescriptor> {

        FileListAdapter(Context context, List<FileDescriptor> files) {
            super(context, files, R.layout.view_browse_peer_list_item);
        }

        @Override
        protected void populateView(View view, final FileDescriptor fd) {
            // The row offers only a download here, so its checkbox and lock toggle are hidden.
            findView(view, R.id.list_item_checkbox).setVisibility(View.GONE);
            findView(view, R.id.browse_lock_toggle).setVisibility(View.GONE);
            findView(view, R.id.browse_peer_filetype_icon).setBackgroundResource(UIUtils.getFileTypeIcon(fd.fileType));
            ((TextView) findView(view, R.id.browse_peer_file_title)).setText(fd.title);
            ((TextView) findView(view, R.id.browse_peer_file_size)).setText(UIUtils.getBytesInHuman(fd.fileSize));
            ((TextView) findView(view, R.id.browse_peer_extra_text)).setText(fd.artist);
            findView(view, R.id.browse_peer_download).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Queues the download from this peer, then moves to the downloads screen.
                    Engine.INSTANCE.TRANSFER_MANAGER.requestDownload(_peer, fd);
                    switchActivity(DownloadsActivity.class);
                }
            });
        }
    }
}
