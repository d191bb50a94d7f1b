package com.obmerix.android.services.managers;

import com.obmerix.android.core.CoreLibrarian;
import com.obmerix.android.models.FingerMessage;
import com.obmerix.android.models.FingerRequestMessage;
import com.obmerix.android.models.FingerResponseMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.GlobalVariables;

/**
 * Finger: {@code requestFinger(peer)} asks a peer how many files it shares of each type; a request
 * received is answered from this device's librarian; a response reaches the observers as code 20
 * with the FingerResponseMessage as Message.obj.
 */
public final class FingerManager extends AbstractManager<FingerMessage> {

    public void requestFinger(Peer peer) {
        FingerRequestMessage request = new FingerRequestMessage();
        request.setDestination(peer);
        Engine.INSTANCE.MESSAGE_COURIER.addElement(request);
    }

    @Override
    public void onMessageReceived(FingerMessage message) {
        if (message.getType() == 1) {
            CoreLibrarian librarian = Engine.INSTANCE.LIBRARIAN;
            reply(message, new FingerResponseMessage(librarian.getNumFiles(GlobalVariables.FILE_TYPE_AUDIO),
                    librarian.getNumFiles(GlobalVariables.FILE_TYPE_VIDEOS), librarian.getNumFiles(GlobalVariables.FILE_TYPE_PICTURES),
                    librarian.getNumFiles(GlobalVariables.FILE_TYPE_DOCUMENTS), librarian.getNumFiles(GlobalVariables.FILE_TYPE_APPLICATIONS),
                    librarian.getNumFiles(GlobalVariables.FILE_TYPE_RINGTONES)));
        } else {
            notifyObservers(20, message);
        }
    }
}
