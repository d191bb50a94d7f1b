package com.obmerix.android.core;

import com.obmerix.android.services.Engine;

/**
 * Connects this device: starts the engine's services and tells the peer manager's observers.
 */
public final class ConnectionStarter {

    public void connectAttempt() {
        Engine.INSTANCE.startServices();
        if (Engine.INSTANCE.STATE == 4) {
            Engine.INSTANCE.PEER_MANAGER.connectAndNotify();
        }
    }
}
