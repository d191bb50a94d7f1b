package com.obmerix.android.services.managers;

import com.obmerix.android.models.BrowseMessage;

/**
 * (skeleton)
 */
public final class BrowseManager extends AbstractManager<BrowseMessage> {

    @Override
    public void onMessageReceived(BrowseMessage message) {
    }
}
