/*
 * Checks finger and browse in both directions over the single TCP connection that the engine opens
 * to a raw peer. The engine's requests are read from the raw peer's accepted socket, and its
 * replies return to the test observer as codes 20 and 30. The raw peer's requests are then
 * answered from the engine's own librarian, which holds four shared files.
 */
package com.obmerix.android.services.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obmerix.android.models.BrowseRequestMessage;
import com.obmerix.android.models.BrowseResponseMessage;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.FingerRequestMessage;
import com.obmerix.android.models.FingerResponseMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.util.GlobalVariables;

import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Finger and browse, asked by the engine and asked of it, on the connection the engine opens.
 */
public class BrowseManagerTest extends TwoPeers {

    @Test
    public void fingerAndBrowseComeBackFromTheOthersLibrarian() throws Exception {
        // Two audio files, one picture and one document, which is what gives the finger counts 2,
        // 1, 0, 1, 0, 0 asserted below.
        share("b song.mp3", 300);
        share("a song.mp3", 200);
        share("photo.jpg", 100);
        share("notes.txt", 50);
        try (RawPeer other = new RawPeer("raw")) {
            Peer peer = other.ping();
            engine.FINGER_MANAGER.addObserver(observer);
            engine.BROWSE_MANAGER.addObserver(observer);
            engine.FINGER_MANAGER.requestFinger(peer);
            // requestFinger makes the engine connect to the raw peer's TCP server; accept waits at
            // most the 5 s timeout set by RawPeer.
            try (Socket socket = other.server.accept()) {
                OutputStream out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                // Waits for the finger request (type 1); read skips messages of any other type.
                read(in, 1);
                out.write(other.from(new FingerResponseMessage(4, 0, 0, 0, 0, 0)).toBytes());
                // The browse request travels on the same connection and arrives as type 3,
                // carrying the requested page size of 10.
                engine.BROWSE_MANAGER.requestBrowse(peer, GlobalVariables.FILE_TYPE_DOCUMENTS, 0, 10);
                assertEquals(10, ((BrowseRequestMessage) read(in, 3)).getPageSize());
                FileDescriptor file = new FileDescriptor();
                file.title = "their.pdf";
                out.write(other.from(new BrowseResponseMessage(GlobalVariables.FILE_TYPE_DOCUMENTS, 0, 10, Arrays.asList(file))).toBytes());
                // Both responses must reach the observer before the raw peer starts asking, so the
                // final code list is exactly [20, 30].
                await(() -> observedCodes().size() == 2);

                out.write(other.from(new FingerRequestMessage()).toBytes());
                FingerResponseMessage finger = (FingerResponseMessage) read(in, 2);
                assertEquals(Arrays.asList(2, 1, 0, 1, 0, 0), Arrays.asList(finger.getNumSharedAudioFiles(), finger.getNumSharedPictureFiles(),
                        finger.getNumSharedVideoFiles(), finger.getNumSharedDocumentFiles(), finger.getNumSharedRingtoneFiles(), finger.getNumSharedApplicationFiles()));
                // Audio page from offset 1 with size 5: of the two audio files only one remains,
                // and the asserted title shows it is "b song.mp3".
                out.write(other.from(new BrowseRequestMessage(GlobalVariables.FILE_TYPE_AUDIO, 1, 5)).toBytes());
                BrowseResponseMessage page = (BrowseResponseMessage) read(in, 4);
                assertEquals(1, page.fileDescriptors.size());
                FileDescriptor fd = page.fileDescriptors.get(0);
                assertEquals(Arrays.asList("b song.mp3", 300L), Arrays.asList(fd.title, fd.fileSize));
                // The id sent in the page resolves to the same file in the engine's librarian.
                assertEquals(fd.title, engine.LIBRARIAN.getFileDescriptor(GlobalVariables.FILE_TYPE_AUDIO, fd.id).title);
            }
            assertEquals(Arrays.asList(20, 30), observedCodes());
            assertEquals(4, ((FingerResponseMessage) observed.get(0).obj).getNumSharedAudioFiles());
            BrowseResponseMessage page = (BrowseResponseMessage) observed.get(1).obj;
            assertEquals("their.pdf", page.fileDescriptors.get(0).title);
            // The UUID stamped by from() tells which peer the observed page came from.
            assertArrayEquals(other.uuid, page.getUUID());
        }
    }
}
