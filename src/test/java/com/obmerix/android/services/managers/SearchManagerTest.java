/*
 * Tests searching in both directions with raw peers. Results from several peers are merged per
 * file and list each source in the order its answer arrived, and the engine answers a peer's query
 * from its shared folder. A later search replaces the current one, so answers to an older query or
 * repeated answers are dropped.
 */
package com.obmerix.android.services.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.SearchMessage;
import com.obmerix.android.models.SearchResult;
import com.obmerix.android.util.ByteUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class SearchManagerTest extends TwoPeers {

    /**
     * Only the title and size are set, which is enough for results to group identical files.
     */
    static FileDescriptor file(String title, long size) {
        FileDescriptor fd = new FileDescriptor();
        fd.title = title;
        fd.fileSize = size;
        return fd;
    }

    @Test
    public void resultsAreGroupedByFileWithEachPeerThatHasIt() throws Exception {
        // Two of the three shared names contain "song"; only "song list.txt" also contains "txt".
        share("My Song.mp3", 10);
        share("song list.txt", 20);
        share("other.txt", 30);
        try (RawPeer ann = new RawPeer("ann"); RawPeer bob = new RawPeer("bob")) {
            ann.ping();
            bob.ping();
            engine.SEARCH_MANAGER.addObserver(observer);
            engine.SEARCH_MANAGER.performSearch("song");
            // performSearch sends the query as type 6 to each known peer.
            assertEquals("song", ((SearchMessage) ann.receive(6)).query);
            assertEquals("song", ((SearchMessage) bob.receive(6)).query);
            ann.send(new SearchMessage("song", Arrays.asList(file("Song.mp3", 100), file("Other song.mp3", 5))));
            // ann's two files give two separate results.
            await(() -> engine.SEARCH_MANAGER.getResults().size() == 2);
            bob.send(new SearchMessage("song", Arrays.asList(file("Song.mp3", 100))));
            // bob's "Song.mp3", with the same title and size, joins the first result as a second
            // source instead of adding a third result.
            await(() -> engine.SEARCH_MANAGER.getResults().get(0).sources.size() == 2);

            List<SearchResult> results = engine.SEARCH_MANAGER.getResults();
            assertEquals(2, results.size());
            SearchResult song = results.get(0);
            assertArrayEquals(ann.uuid, song.sources.get(0).uuid);
            assertArrayEquals(bob.uuid, song.sources.get(1).uuid);
            // Each source's descriptor key starts with that peer's UUID as a safe string, so
            // copies of the same file stay apart.
            assertTrue(song.fileDescriptors.get(1).key.startsWith(ByteUtils.byteArrayToSafeString(bob.uuid)));
            assertEquals(1, results.get(1).sources.size());
            assertTrue(observedCodes().contains(40));

            // The engine answers with type 7; of the shared files only "song list.txt" is returned
            // for "SONG txt", so matching ignores case and needs every word.
            bob.send(new SearchMessage("SONG txt"));
            SearchMessage answer = (SearchMessage) bob.receive(7);
            assertEquals(1, answer.fileDescriptors.size());
            assertEquals("song list.txt", answer.fileDescriptors.get(0).title);
        }
    }

    @Test
    public void onlyNewAnswersToTheCurrentQueryCount() throws Exception {
        try (RawPeer ann = new RawPeer("ann")) {
            engine.PEER_MANAGER.onMessageReceived(ann.arrived(ann.pingMessage()));
            engine.SEARCH_MANAGER.performSearch("old");
            // The second search makes "new" the current query, so the "old" answer is ignored and
            // the repeated "new" answer adds no second source.
            engine.SEARCH_MANAGER.performSearch("new");
            engine.SEARCH_MANAGER.onMessageReceived(ann.arrived(new SearchMessage("old", Arrays.asList(file("old.mp3", 1)))));
            engine.SEARCH_MANAGER.onMessageReceived(ann.arrived(new SearchMessage("new", Arrays.asList(file("new.mp3", 1)))));
            engine.SEARCH_MANAGER.onMessageReceived(ann.arrived(new SearchMessage("new", Arrays.asList(file("new.mp3", 1)))));
            assertEquals(1, engine.SEARCH_MANAGER.getResults().size());
            assertEquals(1, engine.SEARCH_MANAGER.getResults().get(0).sources.size());
        }
    }
}
