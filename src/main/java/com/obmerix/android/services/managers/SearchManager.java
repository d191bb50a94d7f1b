package com.obmerix.android.services.managers;

import com.obmerix.android.core.Log;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PeerListItem;
import com.obmerix.android.models.SearchMessage;
import com.obmerix.android.models.SearchResult;
import com.obmerix.android.services.Engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search: {@code performSearch(query)} clears the results and sends the query to the peers; a
 * query received is answered from this device's librarian when it has matches; the responses to
 * the current query are grouped into {@code getResults()}, one SearchResult per file
 * (FileDescriptor.equals) with the descriptor and the source of each peer that has it, in the same
 * order. Observers get code 40 when the results change.
 */
public final class SearchManager extends AbstractManager<SearchMessage> {

    private static final String TAG = "FW.SearchManager";

    /**
     * The most files one answer carries, so that it fits in a datagram.
     */
    private static final int MAX_ANSWERED_FILES = 50;

    private final List<SearchResult> _results = new ArrayList<SearchResult>();
    private final Map<FileDescriptor, Integer> _indexes = new HashMap<FileDescriptor, Integer>();
    private String _query;

    public void performSearch(String query) {
        synchronized (this) {
            _query = query;
            _results.clear();
            _indexes.clear();
        }
        notifyObservers(40);
        Engine.INSTANCE.PEER_MANAGER.peerBroadcast(new SearchMessage(query), true);
    }

    /**
     * A copy of the results; a result is never changed once it is in it.
     */
    public synchronized List<SearchResult> getResults() {
        return new ArrayList<SearchResult>(_results);
    }

    @Override
    public void onMessageReceived(SearchMessage message) {
        if (message.getType() == 6) {
            List<FileDescriptor> matches = Engine.INSTANCE.LIBRARIAN.search(message.query);
            if (!matches.isEmpty()) {
                reply(message, new SearchMessage(message.query, new ArrayList<FileDescriptor>(matches.subList(0, Math.min(matches.size(), MAX_ANSWERED_FILES)))));
            }
        } else if (addResponse(message)) {
            notifyObservers(40);
        }
    }

    private synchronized boolean addResponse(SearchMessage response) {
        Peer peer = Engine.INSTANCE.PEER_MANAGER.findPeerByUUID(response.getUUID());
        if (!response.query.equals(_query) || peer == null) {
            Log.v(TAG, "Dropped the answer to '" + response.query + "' from " + peer);
            return false;
        }
        PeerListItem source = new PeerListItem(peer);
        boolean changed = false;
        for (FileDescriptor fd : response.fileDescriptors) {
            Integer index = _indexes.get(fd);
            SearchResult old = index == null ? null : _results.get(index);
            if (old != null && old.sources.contains(source)) {
                continue;
            }
            // a new result replaces the old one, so that a list the screen holds stays as it was
            SearchResult result = new SearchResult();
            if (old != null) {
                result.fileDescriptors.addAll(old.fileDescriptors);
                result.sources.addAll(old.sources);
                _results.set(index, result);
            } else {
                _indexes.put(fd, _results.size());
                _results.add(result);
            }
            result.fileDescriptors.add(fd);
            result.sources.add(source);
            changed = true;
        }
        return changed;
    }
}
