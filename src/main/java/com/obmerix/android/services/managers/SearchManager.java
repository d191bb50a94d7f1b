package com.obmerix.android.services.managers;

import com.obmerix.android.models.SearchMessage;

/**
 * (skeleton)
 */
public final class SearchManager extends AbstractManager<SearchMessage> {

    @Override
    public void onMessageReceived(SearchMessage message) {
    }
}
