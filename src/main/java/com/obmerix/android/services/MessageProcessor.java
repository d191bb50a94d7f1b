/*
 * Routes each incoming peer message taken from a queue to the subsystem that handles its kind.
 * QueueProcessor supplies the queueing and calls processElement for each element. That method
 * reads the message's numeric type code, casts the message to the matching class and hands it to
 * one manager on the Engine singleton. Type codes 0 through 10 are handled, and any other code is
 * ignored.
 */
package com.obmerix.android.services;

import com.obmerix.android.models.BrowseMessage;
import com.obmerix.android.models.ChatMessage;
import com.obmerix.android.models.FileTransferMessage;
import com.obmerix.android.models.FingerMessage;
import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.models.PeerListMessage;
import com.obmerix.android.models.PingMessage;
import com.obmerix.android.models.SearchMessage;
import com.obmerix.android.util.concurrent.ThreadPool;

public final class MessageProcessor extends QueueProcessor<ObmeRixMessage> {

    public static String TAG = "FW.ObmeRixMessageProcessor";

    /**
     * The arguments go unchanged to QueueProcessor, which decides how they are used.
     */
    public MessageProcessor(String name, ThreadPool threadPool, int maxRun) {
        super(name, threadPool, maxRun);
    }

    @Override
    public void processElement(ObmeRixMessage msg) throws Exception {

        // A null element is dropped without error.
        if (msg == null) {
            return;
        }

        // dispatch on the message type code
        switch (msg.getType()) {
            // Each cast assumes the type code matches the runtime class. A mismatch, such as code
            // 5 on a ChatMessage, throws ClassCastException out of processElement. A code outside
            // 0 to 10 matches no case and is ignored.
            case 0:
                processPingMessage((PingMessage) msg);
                break;
            // Paired codes such as 1 and 2 reach the same handler, and the manager must tell the
            // two apart itself.
            case 1:
            case 2:
                processFingerMessage((FingerMessage) msg);
                break;
            case 5:
                processFileTransferMessage((FileTransferMessage) msg);
                break;
            case 10:
                processChatMessage((ChatMessage) msg);
                break;
            case 8:
            case 9:
                processPeerListMessage(((PeerListMessage) msg));
                break;
            case 3:
            case 4:
                processBrowseMessage(((BrowseMessage) msg));
                break;
            case 6:
            case 7:
                processSearchMessage(((SearchMessage) msg));
                break;
        }
    }

    /**
     * Each handler calls its manager directly, on the thread that called processElement.
     */
    private void processSearchMessage(SearchMessage msg) {
        Engine.INSTANCE.SEARCH_MANAGER.onMessageReceived(msg);
    }

    private void processChatMessage(ChatMessage msg) {
        Engine.INSTANCE.CHAT_MANAGER.onMessageReceived(msg);
    }

    private void processFileTransferMessage(FileTransferMessage msg) {
        Engine.INSTANCE.TRANSFER_MANAGER.onMessageReceived(msg);
    }

    private void processFingerMessage(FingerMessage msg) {
        Engine.INSTANCE.FINGER_MANAGER.onMessageReceived(msg);
    }

    private void processBrowseMessage(BrowseMessage msg) {
        Engine.INSTANCE.BROWSE_MANAGER.onMessageReceived(msg);
    }

    private void processPingMessage(PingMessage msg) {
        Engine.INSTANCE.PEER_MANAGER.onMessageReceived(msg);
    }

    private void processPeerListMessage(PeerListMessage msg) {
        Engine.INSTANCE.PEER_LIST_MANAGER.onMessageReceived(msg);
    }
}
