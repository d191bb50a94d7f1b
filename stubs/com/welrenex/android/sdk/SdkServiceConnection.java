// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// the SDK's connection to OCService: keeps its Messenger and registers the SDK's replyMessenger.
package com.welrenex.android.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class SdkServiceConnection implements ServiceConnection {
    private final WelrenexSDK sdk;

    SdkServiceConnection(WelrenexSDK sdk) { this.sdk = sdk; }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        sdk.serviceMessenger = new Messenger(service);
        Message register = Message.obtain(null, 1);
        register.replyTo = sdk.replyMessenger;
        try {
            sdk.serviceMessenger.send(register);
        } catch (RemoteException e) {
            sdk.serviceMessenger = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) { sdk.serviceMessenger = null; }
}
