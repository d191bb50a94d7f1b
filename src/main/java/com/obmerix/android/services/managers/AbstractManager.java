package com.obmerix.android.services.managers;

import android.os.Handler;

import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.services.Engine;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A manager takes the messages of its kind from the clerk and tells the screens registered with
 * it what changed: each observer gets notifyObservers' code as a Message on its own (main) thread.
 */
public abstract class AbstractManager<T> {

    private final CopyOnWriteArrayList<Handler> _observers = new CopyOnWriteArrayList<Handler>();

    public abstract void onMessageReceived(T message);

    public void addObserver(Handler observer) {
        _observers.addIfAbsent(observer);
    }

    public void removeObserver(Handler observer) {
        _observers.remove(observer);
    }

    public void notifyObservers(int what) {
        notifyObservers(what, null);
    }

    public void notifyObservers(int what, Object obj) {
        for (Handler observer : _observers) {
            observer.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * Sends the answer to the peer that sent the request: the known peer of its UUID, else the
     * address it came from.
     */
    protected static void reply(ObmeRixMessage request, ObmeRixMessage answer) {
        Peer asker = Engine.INSTANCE.PEER_MANAGER.findPeerByUUID(request.getUUID());
        if (asker != null) {
            answer.setDestination(asker);
        } else {
            answer.remoteUUID = request.getUUID();
            answer.setDestination(request.getOriginAddress(), Engine.INSTANCE.CONFIGURATION.getInt("obmerix.prefs.network.port"));
        }
        Engine.INSTANCE.MESSAGE_COURIER.addElement(answer);
    }
}
