/*
 * Exercises the chat manager, once over the network with a pinged raw peer and once by feeding it
 * typed messages directly. The checks cover which incoming messages are kept and counted as
 * unread, the notification that a received message raises, the delivery of an outgoing message to
 * the other peer, and how a shared file owned by this device gets its local path.
 */
package com.obmerix.android.services.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.models.ChatMessage;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.util.GlobalVariables;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;

public class ChatManagerTest extends TwoPeers {

    @Test
    public void messagesGoBothWaysWithTheirSenders() throws Exception {
        try (RawPeer other = new RawPeer("raw")) {
            other.ping();
            // The engine's own peer must exist first, because the message it sends later is stored
            // with that peer as sender.
            await(() -> engine.PEER_MANAGER.getMe() != null);
            engine.CHAT_MANAGER.addObserver(observer);

            // The notification count is the signal that the incoming chat message has been fully
            // handled.
            ShadowNotificationManager notifications = shadowOf(ObmeRixApplication.INSTANCE.getNotificationManager());
            other.send(new ChatMessage("hello engine", null));
            await(() -> notifications.size() == 1);
            ChatMessage received = engine.CHAT_MANAGER.getMessages().get(0);
            assertEquals("hello engine", received.text);
            assertEquals("raw", received.peer.getNickname());
            assertTrue(received.timeOfArrival > 0);
            assertEquals(1, engine.CHAT_MANAGER.getNumUnreadMessages());
            // Code 10 is what the chat manager posts to observers for a received message.
            assertTrue(observedCodes().contains(10));
            Notification notification = notifications.getAllNotifications().get(0);
            // The notification's pending intent reopens ObmeRixActivity with fromNotification set
            // to true.
            assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("fromNotification", false));
            assertEquals("com.obmerix.android.activities.ObmeRixActivity", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

            engine.CHAT_MANAGER.sendMessage(new ChatMessage("hello all", null));
            // The outgoing message reaches the raw peer by UDP as type 10.
            assertEquals("hello all", ((ChatMessage) other.receive(10)).text);
            // its own copy reaches the engine before this one, and is not kept twice
            other.send(new ChatMessage("bye", null));
            // "bye" raises the unread count to 2; the engine's own "hello all" does not count.
            await(() -> engine.CHAT_MANAGER.getNumUnreadMessages() == 2);
            List<ChatMessage> messages = engine.CHAT_MANAGER.getMessages();
            // The three messages are "hello engine", then the engine's own copy of "hello all",
            // then "bye".
            assertEquals(3, messages.size());
            assertTrue(messages.get(1).peer.isMe);
        }
    }

    @Test
    public void aMessageIsUnreadOnceUntilTheCountIsReset() throws Exception {
        try (RawPeer other = new RawPeer("raw"); RawPeer stranger = new RawPeer("stranger")) {
            // Registers the peer by feeding its ping straight to the peer manager, so no services
            // have to be started.
            engine.PEER_MANAGER.onMessageReceived(other.arrived(other.pingMessage()));
            engine.CHAT_MANAGER.onMessageReceived(other.arrived(new ChatMessage("hi", null)));
            // The repeated "hi" from the same peer and the message from the never-pinged stranger
            // add nothing: unread stays 1, and the second stored message is "again".
            engine.CHAT_MANAGER.onMessageReceived(other.arrived(new ChatMessage("hi", null)));
            engine.CHAT_MANAGER.onMessageReceived(stranger.arrived(new ChatMessage("who am I", null)));
            assertEquals(1, engine.CHAT_MANAGER.getNumUnreadMessages());
            // After the reset, one new message brings the count back to exactly 1.
            engine.CHAT_MANAGER.resetUnreadMessageCount();
            engine.CHAT_MANAGER.onMessageReceived(other.arrived(new ChatMessage("again", null)));
            assertEquals(1, engine.CHAT_MANAGER.getNumUnreadMessages());
            assertEquals(Arrays.asList("hi", "again"), Arrays.asList(engine.CHAT_MANAGER.getMessages().get(0).text, engine.CHAT_MANAGER.getMessages().get(1).text));
        }
    }

    @Test
    public void aSharedFileOfThisDeviceGetsItsPathHere() throws Exception {
        try (RawPeer other = new RawPeer("raw")) {
            engine.PEER_MANAGER.onMessageReceived(other.arrived(other.pingMessage()));
            share("mine.mp3", 10);
            FileDescriptor mine = engine.LIBRARIAN.getFiles(GlobalVariables.FILE_TYPE_AUDIO, 0, 1).get(0);
            ChatMessage shared = new ChatMessage("Shares mine.mp3", null, mine, null);
            // The owner UUID matches this device, so the stored message is expected to carry the
            // local path that the librarian gave the file.
            shared.fileOwnerUUID = GlobalVariables.UUID;
            engine.CHAT_MANAGER.onMessageReceived(other.arrived(shared));
            assertEquals(mine.path, engine.CHAT_MANAGER.getMessages().get(0).fileDescriptor.path);
        }
    }
}
