package com.obmerix.android.services;

import com.obmerix.android.core.Log;
import com.obmerix.android.models.FileMetadataRequestMessage;
import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.models.ObmeRixMessageHeader;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PingMessage;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.CoreUtils;
import com.obmerix.android.util.ObmeRixUtils;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.algorithms.IntegerHashMap;
import com.obmerix.android.util.algorithms.IntegerMap;
import com.obmerix.android.util.concurrent.AbstractRunnable;
import com.obmerix.android.util.concurrent.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Set;

/**
 * TCP messaging mechanism between peers. The basic idea is to keep a reasonable amount of
 * TCP sockets between peers opened, keyed by the remote peer's UUID hashcode, and reuse them
 * for sending messages, rather than opening a new connection every time we need to send a
 * message to a peer.
 */
public class SocketController extends AbstractRunnable {
    public static SocketController INTERNAL;
    public static SocketController EXTERNAL;
    
    private final static String TAG = "FW.SocketController";
    private ServerSocket _serverSocket;
    private ThreadPool _pool;
    private IntegerHashMap<SocketControllerEntry> _socketMap;
    private boolean[] _isTCPMessage;
    private boolean _running;
    private int _serverSocketPort;
    
    public SocketController(ThreadPool pool, int port) {
        super("SocketController:"+port);
        _pool = pool;
        _serverSocketPort = port;
        initMessageTypeConfiguration();
        _socketMap = new IntegerHashMap<SocketController.SocketControllerEntry>();
    }
    
    private void initMessageTypeConfiguration() {
        //indexed by message type, these message types always go via TCP
        _isTCPMessage = new boolean[12];
        // Types 1 to 5 always use TCP; other types depend on firewall state and whether a socket
        // entry exists.
        _isTCPMessage[1] = true;
        _isTCPMessage[2] = true;
        _isTCPMessage[3] = true;
        _isTCPMessage[4] = true;
        _isTCPMessage[5] = true;
    }

    /**
     * Starts up the SocketController thread with a SocketServer in it.
     */
    public void start() {
        _running = true;
        _pool.execute(this);
    }
    
    public void stop() {
        _running = false;
        // Closing the server socket makes the blocked accept throw, letting run observe running as
        // false and exit.
        CoreUtils.close(_serverSocket);
        clearSocketMap();
    }
    
    private void clearSocketMap() {
        try {
            Iterator<SocketControllerEntry> iterator = _socketMap.values().iterator();
            while(iterator.hasNext()) {
                // Each close is guarded separately so one failing entry does not stop the rest
                // from being closed.
                try {iterator.next().closeSocket();} catch (Exception e) {}
            }
        } catch (Exception e) {}
        try { _socketMap.clear();} catch (Exception e) {}
    }
    
    @Override
    public void run() {
        try {
            _serverSocket = new ServerSocket(_serverSocketPort);
            while (_running) {
                try {
                    Socket socket = _serverSocket.accept();
                    socket.setKeepAlive(true);
                    socket.setSoTimeout(20000); // the first message must come within 20 seconds
                    // Each accepted socket is processed on another pool so a slow first message
                    // does not block accept.
                    Engine.INSTANCE.THREAD_POOL_SOCKET_CONTROLLER.execute( new Runnable() {public void run() { processSocket(socket); } } );
                } catch (Exception e) {/*careful this can loop infinitely*/}
            }
        } catch (IOException e) {
            Log.e(TAG,"Failed to create the server socket",e);
        }
        // Reached when accepting ends, either by stop or by a failure to bind the port; a stop that
        // came before the server socket was made leaves it to be closed here.
        CoreUtils.close(_serverSocket);
        clearSocketMap();
    }
    
    /** The accept() thread only calls this method when it has a new socket to process on. */
    private void processSocket(Socket socket) {
        
        ObmeRixMessage message = readMessage(socket,-1); //doesn't return until we have a full message
        if (message == null) {
            //Problem reading the message from the socket. 
            //Close socket and destroy
            CoreUtils.close(socket);
        }
        else if (message.getType() == 11) {
            //got an incoming download connection...so we are not firewalled
            Log.v(TAG, "I download, I'm not firewalled.");
            _pool.execute(new TCPDownloadReceiver("TCPDownloadReceiver", socket));
        } // end download request
        else if (message.getType() == 5) {
            Engine.INSTANCE.THREAD_POOL_TRANSFERS.execute(new AbstractRunnable("SocketController-sendFile") {
                @Override
                public void run() {
                    FileMetadataRequestMessage queryMSG =  new FileMetadataRequestMessage(message.toBytes());
                    Engine.INSTANCE.TRANSFER_MANAGER.sendFile(socket, queryMSG.downloadId, queryMSG.getFileType(), queryMSG.getFileId(), queryMSG);
                }
            });
        } // end file metadata request
        else if (_socketMap.size() > GlobalVariables.MAX_PEERS *2) {
            //we have more than maximum (x2  arbitrary) peers in our socket map, do not allow new incoming ones
            Log.i(TAG,"Rejecting incoming connection, my socket map already has "+_socketMap.size()+" entries.");
            CoreUtils.close(socket);
        }
        else { // "normal gnutella" behavior, keep this socket
            
            int remoteUUIDHashCode = ByteUtils.uuidToHashCode(message.getUUID());

            //Create a SocketControllerEntry for the keeping of it in the _socketMap
            SocketControllerEntry entry = new SocketControllerEntry(socket,remoteUUIDHashCode);
            // a kept socket waits for its next message without a limit, as the mapped ones of newEntry
            try { socket.setSoTimeout(0); } catch (SocketException e) {}
            // A second connection with the same UUID hash replaces the earlier entry in the map
            // and closes its socket, which ends the earlier reader.
            SocketControllerEntry replaced = _socketMap.put(remoteUUIDHashCode,entry);
            if (replaced != null) replaced.closeSocket();
            
            //Process the first message for our caller to handle
            Engine.INSTANCE.MESSAGE_CLERK.addElement(message);

            //Call the run() method on the entry in it's own thread, read() method will continue to block.
            //but will be able to handle close well, since the socket will be closed and exception thrown.
            Engine.INSTANCE.THREAD_POOL_SOCKET_CONTROLLER.execute(entry);
            
            // Only a type 0 message from a UUID the peer manager does not know yet is also passed
            // on as a ping.
            if (message.getType() == 0) {
                //unknown peer: hand its message to the peer manager as a received ping
                Peer p = Engine.INSTANCE.PEER_MANAGER.findPeerByUUID(message.getUUID());
                if (p == null) {
                    if (message.getOriginAddress() == null) {
                        Log.v(TAG,"SocketController.processSocket - message has no origin address.");
                    }
                    PingMessage pm = new PingMessage(message.getOriginAddress(),message.toBytes());
                    Engine.INSTANCE.PEER_MANAGER.onMessageReceived(pm);
                }
            }
        }
    } //end processSocket()
    
    /**
     * Blocks until the next message is read and fully formed.
     * @param uuidHashCode
     *          the uuid hashcode for the peer of which this socket is connected
     *          used to clear the entry from the socket map if the connection died.
     *          -1 if this is the first message read (this is the state of 
     *          messages coming off an accept()'d socket
     * @return the message read, or null if reading failed
     */
    private ObmeRixMessage readMessage(Socket socket, int uuidHashCode) {
        ObmeRixMessage incomingMessage = null;
        try { 
            InputStream is = socket.getInputStream();
            
            byte [] headerBuf = new byte[ObmeRixMessageHeader.SIZE];
            // The header is a fixed 30 bytes read in full before the payload size is known; the
            // body length comes from this header.
            ByteUtils.safeRead(is,headerBuf,0,headerBuf.length);
            
            ObmeRixMessageHeader header = new ObmeRixMessageHeader();
            header.fromBytes(headerBuf);
            
            int msgBodySize = header.getPayloadSize();
            byte[] msgBodyBuf = readBody(is, msgBodySize);

            incomingMessage = new ObmeRixMessage(socket.getInetAddress(),header,msgBodyBuf);
            //update the message with TCP connection information
            incomingMessage.remoteUUID = header.getUUID();
            incomingMessage.viaTcp = true;
        }
        catch (Exception e) {
            // With the -1 used for a freshly accepted socket this only removes a map entry if one
            // is keyed by -1, and it still asks the peer manager to probe new peers.
            clearEntry(uuidHashCode, socket);
        }
        // Null on any failure in header, body or construction; callers treat null as a dead
        // connection and stop reading.
        return incomingMessage;
    }

    /**
     * Reads exactly size bytes from the stream, growing the buffer only as data arrives.
     */
    private static byte[] readBody(InputStream is, int size) throws IOException {
        // A negative size from the header is rejected here; without it the loop would skip and
        // return an empty body, silently hiding a malformed header.
        if (size < 0) {
            throw new IOException("Invalid payload size: " + size);
        }
        byte[] chunk = new byte[8192];
        // Starting capacity is capped at one chunk, so a header claiming a large payload allocates
        // at most 8192 bytes before any data arrives; a zero size yields an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int remaining = size;
        // Grows the buffer as bytes arrive, so a huge size from a short stream fails with
        // EOFException instead of reserving the whole payload up front.
        while (remaining > 0) {
            // Never asks for more than remaining, so bytes of the next message on the same socket
            // are left unread in the stream.
            int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
            // A negative count means the peer closed mid-body; throwing lets readMessage clear the
            // entry instead of returning a truncated message.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    
    //do not throw exceptions
    private void writeMessage(Socket socket, ObmeRixMessage message, int remoteUUIDHashCode) {

        byte[] msgBytes = null;
        try {
            msgBytes = message.toBytes();
        }
        catch (Exception e) {
            Log.e(TAG,"MessageCourier.sendMessage exception on toBytes()- msg Type "+
                    ObmeRixUtils.getMessageTypeAsString(message.getType()));
            clearEntry(remoteUUIDHashCode);
            return;
        }
            
            try {
                socket.getOutputStream().write(msgBytes);
                socket.getOutputStream().flush();
                return;
            }
            catch (IOException e) { /*socket broken*/ }

        Log.w(TAG,"Failed to send message (type: "+ObmeRixUtils.getMessageTypeAsString(message.getType()) +") via generic TCP socket to " +socket.getRemoteSocketAddress());
        clearEntry(remoteUUIDHashCode, socket);
    }

    /**
     * Closes the socket, and clears the peer's entry only when the entry holds this socket: not
     * when a newer connection replaced it, nor for an unmapped type 5 socket.
     */
    private void clearEntry(int uuidHashCode, Socket socket) {
        CoreUtils.close(socket);
        SocketControllerEntry entry = _socketMap.get(uuidHashCode);
        if (entry == null || entry._socket == socket) {
            clearEntry(uuidHashCode);
        }
    }
    
    public void clearEntry(int uuidHashCode) {
            // Null check guards calls made while the map is not yet built.
            if (_socketMap != null) {
                if (_socketMap.containsKey(uuidHashCode)) {
                    SocketControllerEntry entry = _socketMap.get(uuidHashCode);
                    if (entry != null) {
                        //closing the socket makes the blocked read in the entry's thread fail,
                        //which ends that thread.
                        entry.closeSocket();
                        _socketMap.remove(uuidHashCode);
                    }
                }
                
                Engine.INSTANCE.PEER_MANAGER.probeNewPeers();
            }
    }
    
    public SocketControllerEntry getEntry(int uuidHashCode) {
        SocketControllerEntry result = null;
        if (_socketMap.containsKey(uuidHashCode)) {
            result = _socketMap.get(uuidHashCode);
            // A dead entry is removed and null returned, so the caller opens a fresh connection
            // instead of writing to a closed socket.
            if (!result.isSocketAlive()) {
                result = null;  //let caller create new entry after the old one died
                clearEntry(uuidHashCode);
            }
        }
        return result;
    }

    public SocketControllerEntry newEntry(InetAddress destinationAddress, int port, int uuidHashCode, boolean keepInSocketMap) {
        SocketControllerEntry result = null;
        try {
            Socket s = new Socket();
            s.setKeepAlive(true);
            s.setPerformancePreferences(3, 0, 2); //connection time, latency, bandwidth
            s.setSoTimeout(0); //no timeout
            s.setTcpNoDelay(true);
            s.setTrafficClass(3);
             
            // Non-mapped sockets are short-lived transfers, so a 20 second read timeout replaces
            // the unlimited one set above.
            if (!keepInSocketMap) {
                s.setSoTimeout(20000);
            }
            
            InetAddress ip = ObmeRixUtils.fastResolveAddress(destinationAddress);
            InetSocketAddress socketAddress = new InetSocketAddress(ip,port);
            // Connect gives up after 30 seconds; the exception path returns null and clears any
            // old entry for this peer.
            s.connect(socketAddress,30000); //30 second connect timeout
            result = new SocketControllerEntry(s,uuidHashCode);
            // Every new entry gets a reader thread, but only mapped ones can be found again by
            // getEntry.
            if (keepInSocketMap) {
                _socketMap.put(uuidHashCode,result);
            }
            Engine.INSTANCE.THREAD_POOL_SOCKET_CONTROLLER.execute(result);
        }
        catch (Exception e) {
            Log.e(TAG, "newEntry() Exception", e);
            // Clearing also triggers probing for other peers, so a failed connect prompts the peer
            // manager to look elsewhere.
            clearEntry(uuidHashCode);
            Log.i(TAG,"newEntry() exception handled, returning null.");
        }
        return result;
    }
    
    /**
     * Searches the socket controller map for an entry by remote UUID hashcode. If the entry
     * does not exist, creates a new entry for the remote IP:port.
     * 
     * The socket is connected from this side always, so the current incoming NAT is maintained
     * for the peers that model as firewalled.
     * 
     * @param destinationAddress - the IP address of the remote peer
     * @param port - the port we are connecting to or reading from, depending on the type of message.
     * @param msg - the message to send when the socket connection is successful.
     * @param remoteUUIDHashCode - the hashcode of the remote uuid which is used as the map key.
     */
    public void getEntryAndSend(final InetAddress destinationAddress, final int port, final ObmeRixMessage msg, int remoteUUIDHashCode) {
        SocketControllerEntry entry = getEntry(remoteUUIDHashCode);
        // When firewalled, type 5 always gets a new outgoing socket even if one exists for this
        // peer.
        if (entry == null || (GlobalVariables.IS_FIREWALLED && (msg.getType() == 5))) { 
            // Type 5 connections are never stored in the map, so they are not reused and get the
            // 20 second read timeout set in newEntry.
            entry = newEntry(destinationAddress,port,remoteUUIDHashCode,((msg.getType() != 5)));
        }
        if (entry != null) {
            writeMessage(entry._socket,msg,remoteUUIDHashCode);
        }
        else {
            if (msg.getType() == 6 || msg.getType() == 7) {
                Log.v(TAG,"getEntryAndSendAsync() - Could not create newEntry, not sending message ("+ObmeRixUtils.getMessageTypeAsString(msg.getType())+")");
            }
            // A failed type 5 send leaves any existing mapped entry for the peer in place.
            if (msg.getType() != 5) {
                clearEntry(remoteUUIDHashCode);
            }
        }
    }
    
    public void printEntries(int uuidHashCodeToPoint) {
        if (_socketMap == null || _socketMap.size() == 0) { Log.v(TAG,"printEntries(): No entries to print yet."); return; }
                        
        Set<IntegerMap.Entry<SocketControllerEntry>> entrySet = _socketMap.entrySet();
        String line = String.format("\n  %1$-12s %2$-12s %3$-5s | %4$-5s %5$-5s\n","UUID","IP","PPort","RPort","LPort");
        Log.v(TAG,line);
        Iterator<IntegerMap.Entry<SocketControllerEntry>> iter = entrySet.iterator();
        while(iter.hasNext()) {
            try {
                IntegerMap.Entry<SocketControllerEntry> ent = iter.next();
                int uuid = ent.getKey();
                SocketControllerEntry sockEnt = ent.getValue();
                 if (sockEnt != null) {
                     String pointStar = "";
                     // Marks the entry whose key matches the given hash with a leading arrow.
                     if (uuid == uuidHashCodeToPoint) { pointStar = "> "; }
                     Peer p = Engine.INSTANCE.PEER_MANAGER.findPeerByUUIDWeakHashCode(uuid);
                     String pn = "n/a"; //peer nickname
                     String pi = "n/a"; //peer ip address
                     String pp = "n/a"; //peer listening port
                     int rp = sockEnt._socket.getPort();
                     int lp = sockEnt._socket.getLocalPort();
                     
                     if (p != null) {
                         pn = p.getNickname();
                         if (p.address.outerInetAddress != null) {
                             pi = p.address.outerInetAddress.getHostAddress();
                             pp = String.valueOf(p.address.outerListeningPort);
                         }
                         else if (p.address.innerInetAddress != null) {
                             pi = p.address.innerInetAddress.getHostAddress() + "(i)";
                             pp = String.valueOf(p.address.innerListeningPort);
                         }
                     }
                     else {
                         pi = sockEnt._socket.getInetAddress().getHostAddress();
                         pp = String.valueOf(sockEnt._socket.getPort());
                     }

                     line = pointStar + String.format("%1$-12d %2$-12s %3$-5s | %4$-5d %5$-5s (nickname: %6$s)",uuid,pi,pp,rp,lp,pn);
                     Log.v(TAG, line);
                 }
            } catch (Exception e) {}
        }
    }
    
    public boolean isTCPMessage(ObmeRixMessage elem) {
        
        boolean result;
        
        boolean peerHasSocketEntry = false;
        if (elem.remoteUUID != null) {
            peerHasSocketEntry = hasEntryForPeerHashCode(ByteUtils.uuidToHashCode(elem.remoteUUID));
        }
        
        // Search responses go by TCP only over an existing connection to the asking peer.
        boolean sendASearchResponseViaTCP = (
                (elem.getType() == 6 ||
                 elem.getType() == 7) && peerHasSocketEntry);

        // When firewalled, pings and peer list requests to the fixed ALTAMIRA address are routed
        // by opposite rules: type 8 goes to it by TCP, type 0 goes to it otherwise.
        if (GlobalVariables.IS_FIREWALLED) { 
            boolean peerListRequestToAltamira = (elem.getType() == 8) && elem.getDestinationAddress().equals(GlobalVariables.ADDRESS_ALTAMIRA);
            boolean pingNotToAltamira = (elem.getType() == 0) && !elem.getDestinationAddress().equals(GlobalVariables.ADDRESS_ALTAMIRA);
            result = _isTCPMessage[elem.getType()] || peerListRequestToAltamira || pingNotToAltamira || sendASearchResponseViaTCP;
        }
        else {
            // When not firewalled, a ping uses TCP only if the peer already has an open socket
            // entry, which reuses the connection that peer opened.
            boolean pingToFirewalledPeer = (elem.remoteUUID != null) && (elem.getType()==0) && peerHasSocketEntry;
            result = _isTCPMessage[elem.getType()] || pingToFirewalledPeer || sendASearchResponseViaTCP;
        }
        
        return result;
    }

    /** determines if there is a TCP entry for this peer, so as to help determine if 
     * the search query should be sent via TCP, to the exact same TCP source port as where
     * the query came from */
    public boolean hasEntryForPeerHashCode(int uuidHashCode) {
        boolean result = false;
        // An empty or absent map answers false without a lookup.
        if (_socketMap != null && _socketMap.size() != 0) {
            result = _socketMap.containsKey(uuidHashCode);
        }

        return result;
    }
    
    @SuppressWarnings("unused")
    public final class SocketControllerEntry implements Runnable {
        private String TAG = "FW.SocketControllerEntry";
        private Socket _socket;
        private int _uuidHashCode;
        
        public SocketControllerEntry(Socket s, int uuidHashCode) {
            _socket = s;
            _uuidHashCode = uuidHashCode;
        }

        @Override
        public void run() {
            // The loop also ends when the controller is stopped, and stop closes every mapped
            // socket to unblock the pending read.
            while (_running) {
                ObmeRixMessage inMsg = readMessage(_socket,_uuidHashCode);
                // readMessage has already closed the socket and removed its map entry on failure,
                // so the loop only needs to end.
                if (inMsg == null) break; //clearEntry(_uuidHashCode) is handled in en error condition by readMessage().
                
                if (inMsg.getType() == 11) {
                    //got an incoming download connection
                    TCPDownloadReceiver tcpDL = new TCPDownloadReceiver("TCPDownloadReceiver",_socket);
                    // Runs on this entry's own thread rather than a pool, so no further messages
                    // are read from the socket while the transfer uses it.
                    tcpDL.run(); //be synchronous about further downloads
                    CoreUtils.close(_socket);
                    // The socket was handed to the download and then closed, so reading again
                    // would fail.
                    break; //must break to end this thread entry
                }
                
                Engine.INSTANCE.MESSAGE_CLERK.addElement(inMsg);
            }
        }
        
        public boolean isSocketAlive() {
            // All four checks must pass; a half-shut socket counts as dead so getEntry discards it
            // and a new one can be opened.
            return (!_socket.isClosed() && _socket.isConnected() && !_socket.isInputShutdown() && ! _socket.isOutputShutdown());
        }

        public void closeSocket() {
            try {
                if (_socket != null) {
                    // The socket is closed before the shutdown calls, so those calls throw and are
                    // swallowed; the close alone is what unblocks the reader.
                    _socket.close();
                    _socket.shutdownInput();
                    _socket.shutdownOutput();
                }
            } catch (IOException e) { /*eat it, socket is possibly already closed*/ }
        }

        public int getLocalPort() {
            return (_socket!=null) ? _socket.getLocalPort() : -1;
        }
        
        public int getPort() {
            return (_socket != null) ? _socket.getPort() : -1;
        }
    }
    
    /**
     * Used to receive a new upload request as initiated by the downloader: hands the
     * incoming socket to the transfer manager.
     */
    private final class TCPDownloadReceiver extends AbstractRunnable {
        private Socket incoming;
    
        public TCPDownloadReceiver(String threadName, Socket incoming) {
            super(threadName);
            this.incoming = incoming;
            try {
                // Downloads allow 60 seconds without data before a read times out; a failure to
                // set it is only logged.
                this.incoming.setSoTimeout(60000);
                this.incoming.setReceiveBufferSize(65536); //64k receive buffer
            } catch (SocketException e) {
                Log.e(TAG,e.getMessage(),e);
            }
        }
        
        @Override
        public void run() {
            try {
                Engine.INSTANCE.TRANSFER_MANAGER.startDownload(incoming);
            } catch (Exception e) {
                Log.e(TAG,e.getMessage(),e);
            }
        }
    }
}
