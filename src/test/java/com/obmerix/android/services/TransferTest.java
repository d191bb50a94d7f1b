/*
 * Tests the engine's file transfers in both directions over TCP on loopback. setUp fills 600 KiB
 * of seeded pseudo-random content and starts a new engine with temporary shared and save folders,
 * then waits until it accepts connections. fetch plays a downloader that asks the engine for a
 * shared file and checks each segment's header, bytes and MD5. serve plays an uploader: it accepts
 * the engine's request on a ServerSocket and streams content in 256 KiB segments, optionally
 * corrupting one segment or stopping early. The tests then check statuses, saved files, hashes,
 * the notification and that sockets and file handles are closed.
 */
package com.obmerix.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.obmerix.android.activities.ObmeRixApplication;
import com.obmerix.android.core.CoreConfiguration;
import com.obmerix.android.core.CoreLibrarian;
import com.obmerix.android.models.FileDescriptor;
import com.obmerix.android.models.FileMetadataRequestMessage;
import com.obmerix.android.models.FileTransferHeader;
import com.obmerix.android.models.FileTransferMessage;
import com.obmerix.android.models.MetaFrost;
import com.obmerix.android.models.ObmeRixMessageHeader;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PeerListItem;
import com.obmerix.android.services.nio.NioSocketController;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.MD5;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Downloads and uploads of the engine in this JVM; the other peer is played by raw sockets on
 * 127.0.0.1 speaking the wire format.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    /**
     * The other peer's UUID, used in requests, in served headers and in the Peer that peer()
     * builds.
     */
    static final byte[] PEER_UUID = "0123456789abcdef".getBytes();
    /**
     * Segments are 256 KiB. 600 KiB of content splits into 262144, 262144 and 90112 bytes, so a
     * download ends with three hashed segments.
     */
    static final int SEGMENT = 256 * 1024;

    Engine engine;
    int port;
    File shared;
    File saved;
    /**
     * 614400 bytes; Random(5) in setUp makes the same content every run.
     */
    byte[] content = new byte[600 * 1024];

    @Before
    public void setUp() throws Exception {
        new Random(5).nextBytes(content);
        // Binds and releases an ephemeral loopback port for the engine to listen on.
        try (ServerSocket s = new ServerSocket(0, 1, LOCAL)) {
            port = s.getLocalPort();
        }
        File root = Files.createTempDirectory("transfers").toFile();
        shared = new File(root, "shared");
        // saved is not created here, yet the downloads test expects the local file directly inside
        // it.
        saved = new File(root, "saved");
        shared.mkdirs();
        CoreConfiguration configuration = new CoreConfiguration(ObmeRixApplication.INSTANCE);
        configuration.setInt("obmerix.prefs.network.port", port);
        configuration.setInt("obmerix.prefs.network.externalPort", port);
        configuration.setString("obmerix.prefs.network.discoveryPorts", String.valueOf(port));
        configuration.setString("obmerix.prefs.core.sharedFolder", shared.getPath());
        configuration.setString("obmerix.prefs.core.saveFolder", saved.getPath());
        Engine.INSTANCE = null;
        Engine.create(configuration, new CoreLibrarian());
        engine = Engine.INSTANCE;
        engine.startServices();
        // Opening and closing a connection holds setUp until the engine's listener accepts.
        connect().close();
    }

    @After
    public void tearDown() {
        engine.stopServices(true);
    }

    @Test
    public void uploadsARequestedFileOnItsChannelThenFromTheCachedMetaFrost() throws Exception {
        Files.write(new File(shared, "big.bin").toPath(), content);
        // big.bin is the only shared file and must be listed under the documents type.
        FileDescriptor fd = engine.LIBRARIAN.getFiles(GlobalVariables.FILE_TYPE_DOCUMENTS, 0, 1).get(0);
        MetaFrost cached = null;
        // Fetches twice, as downloads 7 and 8. The first builds and caches a MetaFrost whose
        // whole-file hash is the MD5 of content, and the second must reuse that same instance.
        for (int downloadId = 7; downloadId < 9; downloadId++) {
            assertArrayEquals(content, fetch(downloadId, fd));
            if (cached == null) {
                cached = engine.LIBRARIAN.getCachedMetaFrost(fd.fileType, fd.id);
                assertArrayEquals(md5(content), cached.entireFileHash);
            }
        }
        assertSame(cached, engine.LIBRARIAN.getCachedMetaFrost(fd.fileType, fd.id));
        // Both uploads must reach status 2.
        await(() -> engine.TRANSFER_MANAGER.getUploads().size() == 2 && engine.TRANSFER_MANAGER.getUploads().stream().allMatch(u -> u.status == 2));
        TransferUpload upload = engine.TRANSFER_MANAGER.getUploads().get(0);
        assertEquals(2, upload.status);
        assertEquals(content.length, upload.totalSent);
        assertEquals("big.bin", upload.fileDescriptor.title);
    }

    @Test
    public void anUploadTheDownloaderLeavesReleasesItsFile() throws Exception {
        // getCanonicalFile resolves links, so the path matches what the /proc/self/fd entries
        // point to.
        File file = new File(shared, "huge.bin").getCanonicalFile();
        // 20 << 20 is 20971520 bytes, far more than the 1000 the test reads before closing, so the
        // upload is cut off mid-file.
        Files.write(file.toPath(), new byte[20 << 20]);
        FileDescriptor fd = engine.LIBRARIAN.getFiles(GlobalVariables.FILE_TYPE_DOCUMENTS, 0, 1).get(0);
        try (Socket socket = connect()) {
            FileMetadataRequestMessage request = new FileMetadataRequestMessage(7, fd.fileType, fd.id, 1);
            request.setUUID(PEER_UUID);
            socket.getOutputStream().write(request.toBytes());
            new DataInputStream(socket.getInputStream()).readFully(new byte[1000]);
        }
        await(() -> {
            // On Linux each entry in /proc/self/fd is a symbolic link to what that descriptor has
            // open. The wait ends once none points to huge.bin, meaning the engine has released
            // the file. A descriptor that closes during the listing raises an IOException, which
            // counts as not yet released.
            try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                for (Path descriptor : descriptors) {
                    if (file.toPath().equals(Files.readSymbolicLink(descriptor))) {
                        return false;
                    }
                }
            } catch (IOException e) {
                return false;
            }
            return true;
        });
    }

    @Test
    public void downloadsCheckedSegmentsIntoTheSaveFolderAndFailsOnAnAlteredOne() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, LOCAL)) {
            Peer peer = peer(server.getLocalPort());
            FileDescriptor fd = descriptor();
            // Two requests for the same file from the same peer. serve answers only the next
            // connection, so the second download is served later, with segment 1 altered.
            engine.TRANSFER_MANAGER.requestDownload(peer, fd);
            engine.TRANSFER_MANAGER.requestDownload(peer, fd);
            // -1 alters no segment, because segment indices start at 0.
            Socket first = serve(server, -1, content.length);
            TransferDownload download = engine.TRANSFER_MANAGER.getDownloads().get(0);
            await(() -> download.transferStatus >= 3);
            // 3 means finished; the wait accepts any status of 3 or more, so a failure also ends
            // it.
            assertEquals(3, download.transferStatus);
            assertEquals(saved, download.localFile.getParentFile());
            assertArrayEquals(content, Files.readAllBytes(download.localFile.toPath()));
            assertEquals(3, download.metaFrost.hashedSegments.size());
            assertArrayEquals(md5(content), download.metaFrost.entireFileHash);
            assertEquals(download.localFile.getAbsolutePath(), download.metaFrost.fileDescriptor.path);
            // The engine must close the connection after the last segment, so the read returns end
            // of stream.
            assertEquals(-1, first.getInputStream().read());
            ShadowNotificationManager notifications = shadowOf(ObmeRixApplication.INSTANCE.getNotificationManager());
            await(() -> notifications.size() == 1);
            Notification notification = notifications.getAllNotifications().get(0);
            // The finished download must post one notification whose intent opens
            // DownloadsActivity with the saved path, the descriptor's MIME type and the
            // fromNotification extra.
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals("com.obmerix.android.activities.DownloadsActivity", intent.getComponent().getClassName());
            assertTrue(intent.hasExtra("fromNotification"));
            assertEquals(download.localFile.getAbsolutePath(), intent.getStringExtra("path"));
            assertEquals("audio/mpeg", intent.getStringExtra("mime"));

            // Segment 1 is changed after its hash is taken, so its MD5 no longer matches. The
            // download must end with status 7 and its local file removed.
            serve(server, 1, content.length);
            TransferDownload altered = engine.TRANSFER_MANAGER.getDownloads().get(1);
            await(() -> altered.transferStatus >= 3);
            assertEquals(7, altered.transferStatus);
            await(() -> !altered.localFile.exists());
        }
    }

    @Test
    public void servesAFinishedDownloadAsItsOwnFile() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, LOCAL)) {
            engine.TRANSFER_MANAGER.requestDownload(peer(server.getLocalPort()), descriptor());
            serve(server, -1, content.length);
            TransferDownload download = engine.TRANSFER_MANAGER.getDownloads().get(0);
            await(() -> download.transferStatus >= 3);
            // The MetaFrost's descriptor points at the saved file, and a fetch with id 9 must
            // return identical bytes from it.
            assertArrayEquals(content, fetch(9, download.metaFrost.fileDescriptor));
        }
    }

    @Test
    public void aFirewalledDeviceAsksForAFileOnANewChannelBesideItsLiveOne() throws Exception {
        // A static flag shared by all tests, so it is reset in finally.
        GlobalVariables.IS_FIREWALLED = true;
        try (ServerSocket server = new ServerSocket(0, 5, LOCAL)) {
            server.setSoTimeout(10000);
            // Opens a connection to the server first. That socket is accepted as live and held
            // open while serve accepts a second connection for the download.
            NioSocketController.INTERNAL.newEntry(LOCAL, server.getLocalPort(), ByteUtils.uuidToHashCode(PEER_UUID), true);
            try (Socket live = server.accept()) {
                engine.TRANSFER_MANAGER.requestDownload(peer(server.getLocalPort()), descriptor());
                serve(server, -1, content.length);
                TransferDownload download = engine.TRANSFER_MANAGER.getDownloads().get(0);
                await(() -> download.transferStatus >= 3);
                assertEquals(3, download.transferStatus);
            }
        } finally {
            GlobalVariables.IS_FIREWALLED = false;
        }
    }

    @Test
    public void cancelAndStopAllStopARunningDownload() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, LOCAL)) {
            Peer peer = peer(server.getLocalPort());
            for (int i = 0; i < 2; i++) {
                engine.TRANSFER_MANAGER.requestDownload(peer, descriptor());
                // With limit 1000, only 1000 bytes of the first segment are sent and no hash,
                // leaving the download mid-segment with its socket open.
                Socket socket = serve(server, -1, 1000);
                TransferDownload download = engine.TRANSFER_MANAGER.getDownloads().get(i);
                await(() -> download.totalBytesWritten == 1000);
                assertTrue(engine.TRANSFER_MANAGER.isDownloadingFromPeer(peer));
                if (i == 0) {
                    download.cancel();
                } else {
                    engine.TRANSFER_MANAGER.stopAll();
                }
                // Whether stopped by cancel or by stopAll, the download must end with status 6,
                // the engine must close its socket and the partial file must be removed.
                assertEquals(6, download.transferStatus);
                assertEquals(-1, socket.getInputStream().read());
                assertFalse(download.localFile.exists());
            }
            // Once both downloads are stopped, none may count as coming from that peer.
            assertFalse(engine.TRANSFER_MANAGER.isDownloadingFromPeer(peer));
        }
    }

    /**
     * Plays a downloading peer: asks the engine for the file and reads it, segment by segment,
     * each checked against its hash.
     */
    byte[] fetch(int downloadId, FileDescriptor fd) throws Exception {
        try (Socket socket = connect()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            FileMetadataRequestMessage request = new FileMetadataRequestMessage(downloadId, fd.fileType, fd.id, 1);
            request.setUUID(PEER_UUID);
            socket.getOutputStream().write(request.toBytes());
            byte[] start = new byte[ObmeRixMessageHeader.SIZE];
            in.readFully(start);
            // The start message is a bare header; its byte 5 must be 11, the value serve sends as
            // FileTransferMessage's type byte.
            assertEquals(11, start[5]);
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // Each pass reads one segment: a 37-byte FileTransferHeader, then segmentSize bytes of
            // data, then a 16-byte MD5. Offsets must follow on without gaps, and only the last
            // segment may be shorter than SEGMENT.
            while (received.size() < fd.fileSize) {
                byte[] headerBytes = new byte[37];
                in.readFully(headerBytes);
                FileTransferHeader header = new FileTransferHeader(ChannelBuffers.wrappedBuffer(headerBytes));
                assertEquals(downloadId, header.downloadId);
                assertEquals(received.size(), header.offset);
                assertEquals(Math.min(SEGMENT, fd.fileSize - received.size()), header.segmentSize);
                byte[] segment = new byte[header.segmentSize];
                in.readFully(segment);
                byte[] hash = new byte[16];
                in.readFully(hash);
                assertArrayEquals(md5(segment), hash);
                received.write(segment);
            }
            // The engine must close the connection after the last hash.
            assertEquals(-1, in.read());
            return received.toByteArray();
        }
    }

    /**
     * Plays the uploading peer: answers the next request with the content, segment by segment,
     * the altered segment's bytes changed after hashing, stopping after limit bytes.
     */
    Socket serve(ServerSocket server, int altered, int limit) throws Exception {
        server.setSoTimeout(10000);
        Socket socket = server.accept();
        socket.setSoTimeout(10000);
        byte[] data = new byte[41];
        // The engine's request is read as exactly 41 bytes. It must be type 5 and name the
        // engine's own port as its listening TCP port.
        new DataInputStream(socket.getInputStream()).readFully(data);
        FileMetadataRequestMessage request = new FileMetadataRequestMessage(data);
        assertEquals(5, request.getType());
        assertEquals(port, request.listeningTCPPort);
        OutputStream out = socket.getOutputStream();
        FileTransferMessage start = new FileTransferMessage((byte) 11);
        start.setUUID(PEER_UUID);
        out.write(start.toBytes());
        // i counts segments from 0 and is matched against altered.
        for (int offset = 0, i = 0; offset < content.length; offset += SEGMENT, i++) {
            FileTransferHeader header = new FileTransferHeader();
            header.downloadId = request.downloadId;
            header.UUID = PEER_UUID;
            header.fileType = request.fileType;
            header.fileId = request.fileId;
            header.offset = offset;
            header.segmentSize = Math.min(SEGMENT, content.length - offset);
            ChannelBuffer buffer = ChannelBuffers.buffer(37);
            header.writeBytes(buffer);
            out.write(buffer.array());
            byte[] segment = Arrays.copyOfRange(content, offset, offset + header.segmentSize);
            // The hash is taken before bit 0 of byte 100 is flipped in the altered segment, so
            // that segment no longer matches its hash. With altered at -1, no segment changes.
            byte[] hash = md5(segment);
            segment[100] ^= (i == altered ? 1 : 0);
            // With limit 1000, only 1000 bytes of the first segment go out, and since 1000 <
            // 262144 the loop breaks before the hash. A limit equal to the content length sends
            // everything.
            out.write(segment, 0, Math.min(segment.length, limit - offset));
            if (limit < offset + segment.length) {
                break;
            }
            out.write(hash);
        }
        out.flush();
        // Returned open, so the caller can check that the engine closes its end.
        return socket;
    }

    Peer peer(int port) throws Exception {
        // Built from the JSON that a PeerListItem reads, with the loopback address, the server's
        // port and PEER_UUID in safe-string form.
        return new Peer(new PeerListItem(new JSONObject().put("u", ByteUtils.byteArrayToSafeString(PEER_UUID)).put("n", "other")
                .put("f", 1).put("ia", "127.0.0.1").put("ip", port).put("la", 0).put("lo", 0)));
    }

    FileDescriptor descriptor() {
        FileDescriptor fd = new FileDescriptor();
        fd.id = 3;
        fd.title = "song.mp3";
        // The size must match content, since serve always streams all of it; the MIME type is what
        // the notification intent must carry.
        fd.fileSize = content.length;
        fd.mime = "audio/mpeg";
        return fd;
    }

    Socket connect() throws Exception {
        // Makes up to 51 attempts 100 ms apart and rethrows the last failure. Each socket gets a
        // 10-second read timeout, so a stalled engine fails the test instead of hanging it.
        for (int i = 0;; i++) {
            try {
                Socket socket = new Socket(LOCAL, port);
                socket.setSoTimeout(10000);
                return socket;
            } catch (Exception e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static byte[] md5(byte[] data) {
        // Hashes the whole array with the project's MD5 class, giving the 16 bytes fetch compares
        // per segment.
        MD5 md5 = new MD5();
        md5.update(data, 0, data.length);
        return md5.digest();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // The same polling as in NetworkTest, with a 10-second limit.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
