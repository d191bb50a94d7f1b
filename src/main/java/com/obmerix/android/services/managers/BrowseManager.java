package com.obmerix.android.services.managers;

import com.obmerix.android.models.BrowseMessage;
import com.obmerix.android.models.BrowseRequestMessage;
import com.obmerix.android.models.BrowseResponseMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.services.Engine;

/**
 * Browse: {@code requestBrowse(peer, fileType, offset, pageSize)} asks a peer for a page of its
 * shared files of a type; a request received is answered with the page from this device's
 * librarian; a response reaches the observers as code 30 with the BrowseResponseMessage as
 * Message.obj (its descriptors' keys start with the sender's UUID).
 */
public final class BrowseManager extends AbstractManager<BrowseMessage> {

    public void requestBrowse(Peer peer, byte fileType, int offset, int pageSize) {
        BrowseRequestMessage request = new BrowseRequestMessage(fileType, offset, pageSize);
        request.setDestination(peer);
        Engine.INSTANCE.MESSAGE_COURIER.addElement(request);
    }

    @Override
    public void onMessageReceived(BrowseMessage message) {
        if (message.getType() == 3) {
            BrowseRequestMessage request = (BrowseRequestMessage) message;
            reply(request, new BrowseResponseMessage(request.getFileType(), request.getOffset(), request.getPageSize(),
                    Engine.INSTANCE.LIBRARIAN.getFiles(request.getFileType(), request.getOffset(), request.getPageSize())));
        } else {
            notifyObservers(30, message);
        }
    }
}
