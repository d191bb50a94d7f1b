/*
 * Each test builds one screen, feeds replies into the engine's managers as if they had been
 * received, idles the main looper, and checks rows taken from the list adapters. arrived() stamps
 * the sender's UUID on a message and sends it through its byte form, so every reply is parsed the
 * way network input would be. setUp replaces the Engine singleton and caches two peers: one with
 * the local UUID and one with a random UUID. Downloads started from any screen are checked by the
 * first entry in the transfer manager and the next started screen.
 */
package com.obmerix.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obmerix.android.R;
import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.core.CoreLibrarian;
import com.obmerix.android.models.BrowseResponseMessage;
import com.obmerix.android.models.ChatMessage;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.FingerResponseMessage;
import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PeerListItem;
import com.obmerix.android.models.SearchMessage;
import com.obmerix.android.services.Engine;
import com.obmerix.android.services.TransferDownload;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.ObmeRixUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * The browse-peer, search, chat and downloads screens over an engine whose managers get their
 * answers as the network hands them over (services not started: what is sent stays queued).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The engine created in setUp, kept so tests do not have to reread the singleton.
     */
    private Engine _engine;
    /**
     * Peer with the local UUID, used as the addressee of a private chat message.
     */
    private Peer _me;
    /**
     * Peer with a random UUID that sends most of the replies.
     */
    private Peer _bob;

    @Before
    public void setUp() throws Exception {
        Engine.INSTANCE = null;
        Engine.create(new CoreConfiguration(RuntimeEnvironment.getApplication()), new CoreLibrarian());
        _engine = Engine.INSTANCE;
        _me = peer(GlobalVariables.UUID, "alice");
        _bob = peer(GlobalVariables.uuidBytes(UUID.randomUUID()), "bob");
    }

    @Test
    public void browsePeerShowsCountsAndAPageAndDownloads() throws Exception {
        // The screen gets its peer as the JSON form in the "peer" extra.
        Intent intent = new Intent().putExtra("peer", new PeerListItem(_bob).toJSON().toString());
        Activity screen = Robolectric.buildActivity(BrowsePeerActivity.class, intent).setup().get();
        // The finger counts are shown per type in argument order: 3 on the first entry, labelled
        // Audio, and 1 on the fourth, labelled Documents.
        _engine.FINGER_MANAGER.onMessageReceived(arrived(_bob, new FingerResponseMessage(3, 0, 0, 1, 0, 0)));
        idle();
        ViewGroup types = (ViewGroup) screen.findViewById(R.id.browse_peer_types);
        assertEquals("Audio (3)", ((TextView) types.getChildAt(0)).getText().toString());
        assertEquals("Documents (1)", ((TextView) types.getChildAt(3)).getText().toString());

        // Clicking the Documents entry asks for that type; the browse reply then delivers one page
        // holding one file.
        types.getChildAt(3).performClick();
        _engine.BROWSE_MANAGER.onMessageReceived(arrived(_bob, new BrowseResponseMessage(GlobalVariables.FILE_TYPE_DOCUMENTS, 0, 20, Arrays.asList(file("notes.txt")))));
        idle();
        View row = row(screen, R.id.browse_peer_files, 0);
        assertEquals("notes.txt", text(row, R.id.browse_peer_file_title));
        // The download click should queue a download and start the downloads screen, and
        // assertDownloadListed checks both.
        row.findViewById(R.id.browse_peer_download).performClick();
        assertDownloadListed(screen, "notes.txt");
    }

    @Test
    public void searchListsGroupedResultsAndDownloads() throws Exception {
        // A second peer, so the same file arrives from two senders.
        Peer carol = peer(GlobalVariables.uuidBytes(UUID.randomUUID()), "carol");
        Activity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.search_query)).setText("song");
        screen.findViewById(R.id.search_button).performClick();
        // Two results with the same query and title from different peers collapse into one row
        // that counts its sources.
        _engine.SEARCH_MANAGER.onMessageReceived(arrived(_bob, new SearchMessage("song", Arrays.asList(file("song.mp3")))));
        _engine.SEARCH_MANAGER.onMessageReceived(arrived(carol, new SearchMessage("song", Arrays.asList(file("song.mp3")))));
        idle();
        ListView list = (ListView) screen.findViewById(R.id.search_results);
        assertEquals(1, list.getAdapter().getCount());
        View row = row(screen, R.id.search_results, 0);
        assertEquals("From 2 peers", text(row, R.id.browse_peer_extra_text));
        row.findViewById(R.id.browse_peer_download).performClick();
        assertDownloadListed(screen, "song.mp3");
    }

    @Test
    public void chatSendsTypedMessageAndShowsReceivedPrivateOneWithItsSender() throws Exception {
        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.chat_text)).setText("hello all");
        // The typed line goes through the chat manager and appears as the first row, labelled as
        // the local user's own message.
        screen.findViewById(R.id.chat_send).performClick();
        // The message is addressed to the local peer and arrives from the other peer, so the row
        // is marked private.
        _engine.CHAT_MANAGER.onMessageReceived(arrived(_bob, new ChatMessage("psst", _me)));
        idle();
        View sent = row(screen, R.id.chat_list, 0);
        assertEquals("Me (alice)", text(sent, R.id.chat_item_nickname));
        assertEquals("hello all", text(sent, R.id.chat_item_message));
        View received = row(screen, R.id.chat_list, 1);
        assertEquals("psst", text(received, R.id.chat_item_message));
        assertEquals(View.VISIBLE, received.findViewById(R.id.chat_item_private_message_icon).getVisibility());
        // Tapping the sender's nickname starts a reply to that sender in the text field.
        received.findViewById(R.id.chat_item_nickname).performClick();
        assertEquals("@bob, ", text(screen.getWindow().getDecorView(), R.id.chat_text));
    }

    @Test
    public void downloadsListsADownloadAndStopAllStopsItOnceConfirmed() throws Exception {
        // The download is queued before the screen opens, so it is listed from the start with the
        // status "Waiting...".
        _engine.TRANSFER_MANAGER.requestDownload(_bob, file("movie.avi"));
        Activity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertEquals("Waiting...", text(row(screen, R.id.ListViewTransfers, 0), R.id.transfer_status));
        screen.findViewById(R.id.ButtonCancelAll).performClick();
        // Stop all only takes effect after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The stopped download's status code is 6, and its row shows "Canceled".
        assertEquals(6, _engine.TRANSFER_MANAGER.getDownloads().get(0).transferStatus);
        assertEquals("Canceled", text(row(screen, R.id.ListViewTransfers, 0), R.id.transfer_status));
    }

    /**
     * Checks the first queued download's title, and that the next screen the given screen started
     * is the downloads screen.
     */
    private void assertDownloadListed(Activity screen, String title) {
        TransferDownload download = _engine.TRANSFER_MANAGER.getDownloads().get(0);
        assertEquals(title, download.remoteFileDescriptor.title);
        assertEquals(DownloadsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a peer from its JSON form and caches it in the peer manager, so that messages
     * carrying its UUID are attributed to it.
     */
    private Peer peer(byte[] uuid, String nickname) throws Exception {
        Peer peer = new Peer(new PeerListItem(new JSONObject().put("u", ByteUtils.byteArrayToSafeString(uuid)).put("n", nickname)
                .put("f", 1).put("ia", "127.0.0.1").put("ip", 27416).put("la", 0).put("lo", 0)));
        _engine.PEER_MANAGER.updatePeerCache(peer, false, true);
        return peer;
    }

    /**
     * Every test file gets a fixed size of 1000 and the documents type; only the title differs.
     */
    private static FileDescriptor file(String title) {
        FileDescriptor fd = new FileDescriptor();
        fd.title = title;
        fd.fileSize = 1000;
        fd.fileType = GlobalVariables.FILE_TYPE_DOCUMENTS;
        return fd;
    }

    @SuppressWarnings("unchecked")
    private static <T extends ObmeRixMessage> T arrived(Peer sender, T message) {
        message.setUUID(sender.getUUID());
        return (T) ObmeRixUtils.toTypedMessage(InetAddress.getLoopbackAddress(), message.toBytes());
    }

    /**
     * Asks the adapter for a fresh row view at the given position with no recycled view, so the
     * check does not depend on list layout.
     */
    private static View row(Activity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Runs main-looper work posted by the managers, which updates the screens.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
