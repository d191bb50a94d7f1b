/*
 * Round-trips each message class the tests cover through its byte form. overTheWire encodes a
 * message, checks fixed header bytes and the length field, parses the bytes back as a plain
 * ObmeRixMessage and re-encodes it; each test then rebuilds the typed class from those bytes and
 * compares fields. The helpers file, alice and aliceList build the same sample values on every
 * call, so decoded copies can be compared with assertEquals. The last test round-trips a
 * FileTransferHeader through a Netty ChannelBuffer instead.
 */
package com.obmerix.android.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.GlobalVariables;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

/**
 * Each message goes to bytes, is read back as the network reads it (an ObmeRixMessage), then as its
 * own class.
 */
public class MessagesOverTheWireTest {

    private static final InetAddress ORIGIN = InetAddress.getLoopbackAddress();

    /**
     * Returns the bytes re-encoded from the parsed raw message, so each typed constructor reads
     * what a receiver would re-emit; the assertArrayEquals before the return shows they equal the
     * sender's array.
     */
    private static byte[] overTheWire(ObmeRixMessage message, int type) {
        byte[] bytes = message.toBytes();
        assertEquals('F', bytes[0]);
        assertEquals('W', bytes[4]);
        // Bytes 25 and 26 hold a big-endian unsigned length equal to the total size minus 30. A
        // 130-byte message, for example, must carry 0x00 0x64 there. Masking with 0xFF keeps a
        // byte such as 0x80 from turning negative.
        assertEquals(bytes.length - 30, ((bytes[25] & 0xFF) << 8) | (bytes[26] & 0xFF));
        ObmeRixMessage raw = new ObmeRixMessage(ORIGIN, bytes);
        assertEquals(type, raw.getType());
        // The sender's UUID travels with the message, so every message built in this JVM must come
        // back with GlobalVariables.UUID.
        assertArrayEquals(GlobalVariables.UUID, raw.getUUID());
        assertArrayEquals(bytes, raw.toBytes());
        return raw.toBytes();
    }

    /**
     * Artist, MIME type and path are fixed, so two calls with the same arguments give descriptors
     * that compare equal.
     */
    private static FileDescriptor file(int id, byte type, String title, long size) {
        FileDescriptor fd = new FileDescriptor();
        fd.id = id;
        fd.fileType = type;
        fd.title = title;
        fd.artist = "The Band";
        fd.fileSize = size;
        fd.mime = "audio/mpeg";
        fd.path = "/sdcard/song.mp3";
        return fd;
    }

    @Test
    public void browseRequestAndResponse() {
        // Type 3 is expected for the browse request and type 4 for its response.
        BrowseRequestMessage request = new BrowseRequestMessage(overTheWire(new BrowseRequestMessage((byte) 2, 10, 5), 3));
        assertEquals(2, request.getFileType());
        assertEquals(10, request.getOffset());
        assertEquals(5, request.getPageSize());

        // One descriptor is listed, so the decoded pageSize is 1 even though 5 was passed to the
        // constructor.
        BrowseResponseMessage sent = new BrowseResponseMessage((byte) 0, 10, 5, Arrays.asList(file(7, (byte) 0, "Song", 1234)));
        BrowseResponseMessage response = new BrowseResponseMessage(ORIGIN, overTheWire(sent, 4));
        assertEquals(1, response.pageSize);
        FileDescriptor fd = response.fileDescriptors.get(0);
        assertEquals(file(7, (byte) 0, "Song", 1234), fd);
        assertEquals("The Band", fd.artist);
        // The receiver builds the key from the sender's UUID in safe-string form, the file type
        // and the id; type 0 and id 7 give the ":0:7" suffix.
        assertEquals(ByteUtils.byteArrayToSafeString(GlobalVariables.UUID) + ":0:7", fd.key);
        // file() sets a path, yet it decodes as null, so the sender's local path is not part of
        // the wire form.
        assertNull("the local path stays here", fd.path);
    }

    @Test
    public void chatWithAnAttachment() {
        // The owner is the peer decoded from a type-9 list, and its UUID must come back as the
        // chat's file owner.
        PeerListItem owner = new PeerListItem(new Peer(new PeerListMessage(overTheWire(aliceList(), 9)).peers.get(0)));
        ChatMessage sent = new ChatMessage("look /me", null, file(3, (byte) 4, "Ring", 99), new Peer(owner));
        sent.timeOfArrival = 1500;
        ChatMessage chat = new ChatMessage(ORIGIN, overTheWire(sent, 10));
        assertEquals("look /me", chat.text);
        assertNull(chat.destinationUUID);
        assertArrayEquals(owner.uuid, chat.fileOwnerUUID);
        assertEquals(sent.fileDescriptor, chat.fileDescriptor);
        assertEquals(sent, chat);
        assertEquals(ORIGIN, chat.getOriginAddress());
    }

    @Test
    public void fingerRequestAndResponse() {
        new FingerRequestMessage(overTheWire(new FingerRequestMessage(), 1));
        FingerResponseMessage finger = new FingerResponseMessage(overTheWire(new FingerResponseMessage(1, 2, 3, 4, 5, 6), 2));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), Arrays.asList(finger.getNumSharedAudioFiles(), finger.getNumSharedVideoFiles(),
                finger.getNumSharedPictureFiles(), finger.getNumSharedDocumentFiles(), finger.getNumSharedApplicationFiles(),
                finger.getNumSharedRingtoneFiles()));
    }

    @Test
    public void fileMetadataRequest() {
        FileMetadataRequestMessage request = new FileMetadataRequestMessage(overTheWire(new FileMetadataRequestMessage(77, (byte) 3, 12, 65000), 5));
        assertEquals(77, request.downloadId);
        assertEquals(3, request.getFileType());
        assertEquals(12, request.getFileId());
        // 65000 is above Short.MAX_VALUE, so a signed read would give 65000 - 65536 = -536; only
        // an unsigned read passes.
        assertEquals("the port is an unsigned short", 65000, request.listeningTCPPort);
    }

    @Test
    public void ping() {
        // Type 0 with bye set; the location and firewall flag are the last two constructor
        // arguments.
        PingMessage ping = new PingMessage(ORIGIN, overTheWire(new PingMessage(7002, true, "bob", 4, new Peer.Location(48.8, 2.3), false), 0));
        assertEquals(7002, ping.getListeningPort());
        assertTrue(ping.getBye());
        Peer peer = new Peer(ORIGIN, ping.getListeningPort(), null, -1, ping);
        assertEquals("bob", peer.getNickname());
        assertEquals(4, peer.getNumSharedFiles());
        // The ping carries this JVM's UUID, so the Peer built from it must be marked as this
        // device and hash like that UUID.
        assertTrue(peer.isMe);
        assertEquals(ByteUtils.uuidToHashCode(GlobalVariables.UUID), peer.hashCode());
        // The distance between this ping's location and alice's at 51.5, -0.12 must be within 5 of
        // 343.
        assertEquals(343, peer.distanceTo(new Peer(alice(51.5, -0.12))), 5);
    }

    @Test
    public void peerList() {
        PeerListMessage list = new PeerListMessage(ORIGIN, overTheWire(aliceList(), 9));
        PeerListItem item = list.peers.get(0);
        assertEquals("alice", item.nickname);
        assertEquals(ORIGIN, item.innerAddress);
        assertEquals(7001, item.innerPort);
        assertNull(item.outerAddress);
        // aliceList places alice at latitude -90, longitude 0, which the rebuilt Peer's location
        // reports through isAntartica.
        assertTrue(new Peer(item).getLocation().isAntartica());
    }

    @Test
    public void searchQueryAndResponse() {
        assertEquals("jazz song", new SearchMessage(overTheWire(new SearchMessage("jazz song"), 6)).query);
        SearchMessage response = new SearchMessage(overTheWire(new SearchMessage("jazz", Collections.singletonList(file(1, (byte) 0, "Jazz", 5))), 7));
        assertEquals("jazz", response.query);
        assertEquals("Jazz", response.fileDescriptors.get(0).title);
    }

    @Test
    public void fileTransferHeaderThroughAChannelBuffer() {
        FileTransferHeader header = new FileTransferHeader();
        header.downloadId = 5;
        header.UUID = GlobalVariables.UUID;
        header.fileType = 2;
        header.fileId = 9;
        // 1L << 33 is 8589934592, above the int range, so the offset must survive as a long.
        header.offset = 1L << 33;
        header.segmentSize = 262144;
        // The header takes exactly 37 bytes: the buffer is sized 37, full after writeBytes, and
        // empty after the reading constructor.
        ChannelBuffer buffer = ChannelBuffers.buffer(37);
        header.writeBytes(buffer);
        assertEquals(37, buffer.readableBytes());
        FileTransferHeader read = new FileTransferHeader(buffer);
        assertEquals(0, buffer.readableBytes());
        assertEquals(Arrays.asList(5, 2, 9, 1L << 33, 262144), Arrays.asList(read.downloadId, (int) read.fileType, read.fileId, read.offset, read.segmentSize));
        assertArrayEquals(GlobalVariables.UUID, read.UUID);
    }

    private static PeerListMessage aliceList() {
        return new PeerListMessage((byte) 9, Collections.singletonList(alice(-90, 0)));
    }

    private static PeerListItem alice(double latitude, double longitude) {
        // alice lists 7001 as her inner port and has no outer address, which peerList checks after
        // decoding.
        Peer peer = new Peer(ORIGIN, 7001, null, -1, new PingMessage(7001, false, "alice", 2, new Peer.Location(latitude, longitude), false));
        return new PeerListItem(peer);
    }
}
