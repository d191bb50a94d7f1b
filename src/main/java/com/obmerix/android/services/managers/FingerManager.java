package com.obmerix.android.services.managers;

import com.obmerix.android.models.FingerMessage;

/**
 * (skeleton)
 */
public final class FingerManager extends AbstractManager<FingerMessage> {

    @Override
    public void onMessageReceived(FingerMessage message) {
    }
}
