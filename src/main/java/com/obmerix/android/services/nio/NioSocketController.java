package com.obmerix.android.services.nio;

import com.obmerix.android.core.Log;
import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.services.ChannelTracker;
import com.obmerix.android.services.Engine;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.ObmeRixUtils;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.UIUtils;
import com.obmerix.android.util.algorithms.IntegerHashMap;
import com.obmerix.android.util.algorithms.IntegerMap;
import com.obmerix.android.util.concurrent.AbstractRunnable;
import com.obmerix.android.util.concurrent.ThreadPool;
import com.obmerix.android.views.AbstractActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.SocketChannel;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * Instantiate a ClientSocketChannel and ServerSocketChannel to listen on a specified port.
 * Keep track of references to all channels by the UUID hashcode of the entity on the other end
 * of the channel. Also initialize the ClientBootstrap and ServerBootstrap.
 */
public class NioSocketController extends AbstractRunnable {

    private static final String TAG = "FW.NioSocketController";
    
    private final int _port;
    private final ThreadPool _pool;
    
    // netty channel factories, server implemented first
    private final ChannelFactory _serverChannelFactory;
    private final ChannelFactory _clientChannelFactory;

    // netty bootstrap classes, server implemented first
    private ServerBootstrap _serverBootstrap;
    private ClientBootstrap _clientBootstrap;
    
    // pipeline factory builds the structure of the server and attaches callbacks
    private ServentPipelineFactory PROTOCOL_PIPELINE_FACTORY;
    
    // list of TCP channels
    public final ChannelTracker CHANNEL_TRACKER;
    
    // Maps the UUID weak hashcode of the remote node to a NIO Channel
    private final IntegerHashMap<ChannelEntry> _channelMap;
    
    // singletons
    public static NioSocketController INTERNAL;
    public static NioSocketController EXTERNAL;
    
    // maximum number of channels kept in the channel map
    private final int _maxChannels;
    
    /** 
     * This table specifies the UDP / TCP nature of each message type in
     * the protocol.
     */
    private boolean[] _isTCPMessage;
    
    public NioSocketController(ThreadPool pool, int tcpPortToListenOn){
        // run name
        super("NioSocketController:" + tcpPortToListenOn);
        _pool = pool;
        _port = tcpPortToListenOn;
        
        _serverChannelFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        _clientChannelFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        
        PROTOCOL_PIPELINE_FACTORY = new ServentPipelineFactory(this);
        CHANNEL_TRACKER = new ChannelTracker();
        _channelMap = new IntegerHashMap<ChannelEntry>();
        
        initMessageTypeConfiguration();
        
        _maxChannels = GlobalVariables.MAX_PEERS + Engine.INSTANCE.CONFIGURATION.getInt("obmerix.pref.network.maxConcurrentUploads");
        // ready before start returns: a message sent then found no client bootstrap and was lost
        clientSetup();
    }
    
    /**
     * Initialize the table specifying [TCP vs. UDP] per message OPCode
     */
    private void initMessageTypeConfiguration() {
        _isTCPMessage = new boolean[12];
        _isTCPMessage[1] = true;
        _isTCPMessage[2] = true;
        _isTCPMessage[3] = true;
        _isTCPMessage[4] = true;
        _isTCPMessage[5] = true;
    }

    /**
     * This should be called after all services have been started.
     */
    public void start() {
        // start with no channels
        CHANNEL_TRACKER.clear();
        
        this._pool.execute(this);
    }
    
    /**
     * This should be called to shut down all services.
     */
    public void stop() {
        closeAllChannels();
        this._serverChannelFactory.releaseExternalResources();
        this._clientChannelFactory.releaseExternalResources();
    }
    
    /**
     * Release all resource in sockets
     */
    private void closeAllChannels() {
        CHANNEL_TRACKER.clear();
        Set<IntegerMap.Entry<ChannelEntry>> entrySet = this._channelMap.entrySet();
        Iterator<IntegerMap.Entry<ChannelEntry>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            IntegerMap.Entry<ChannelEntry> next = iterator.next();
            try {
                ChannelEntry value = next.getValue();
                value.channel.close();
                Log.v(TAG, "Closed channel "+value.channel.getId());
            } catch (Exception ex) {
                // ignore, keep closing the remaining channels
            }
        }
    }

    
    /**
     * Sets up the server bootstrap; the client one is set up with the controller.
     */
    public void run() {
        serverSetup();
    }
    
    /**
     * Start servers.
     */
    private void serverSetup() {
        _serverBootstrap = new ServerBootstrap(this._serverChannelFactory);
        // add the new updated pipeline for server
        _serverBootstrap.setPipelineFactory(PROTOCOL_PIPELINE_FACTORY);
        // these are the channel configuration options
        _serverBootstrap.setOption("child.tcpNoDelay", true);
        _serverBootstrap.setOption("child.keepAlive", true);

        try {
            _serverBootstrap.bind(new InetSocketAddress(this._port));
        } catch (Exception ex) {
            Engine.INSTANCE.stopServices(true);
            AbstractActivity.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    UIUtils.showLongMessage(AbstractActivity.CURRENT, "Could not connect, please wait a few seconds and try again.");
                }
            });
            
        }
    }
    
    
    /**
     * Initialize the ClientBootstrap.
     */
    private void clientSetup() {
    	_clientBootstrap = new ClientBootstrap(_clientChannelFactory);
        
        // Configure the client pipeline, this is the default
    	_clientBootstrap.setPipelineFactory(PROTOCOL_PIPELINE_FACTORY);
        
        // Enable TCP_NODELAY to handle pings (and pongs) quickly
    	_clientBootstrap.setOption("tcpNoDelay", true);
        // Enable KEEP_ALIVE to make sure even a dead route is eventually timed out
    	_clientBootstrap.setOption("keepAlive", true);
    	_clientBootstrap.setOption("connectTimeoutMillis", 2000);
    }
    
    
    /**
     * Opens a new outgoing connection to the given node.
     * 
     * On successful connect, registers the channel as outgoing and 
     * adds an entry for it to our primary table.
     * 
     * @param address - Recipient IP of msg
     * @param port - Recipient port 
     * @param destUUIDHash - UUID hashcode of the recipient
     * @param useServentChannel - not used
     * @return the new ChannelEntry, or null if none could be created
     * @throws RuntimeException when address is null
     */
    public ChannelEntry newEntry(InetAddress address, int port, int destUUIDHash, boolean useServentChannel) {
        if (address == null) {
            throw new RuntimeException("Can't create newEntry, InetAddress address given was null.");
        }
                
        ChannelEntry entry = null;

        try {
            ChannelFuture future = _clientBootstrap.connect(new InetSocketAddress(ObmeRixUtils.fastResolveAddress(address), port));
            // wait for connect
            future.awaitUninterruptibly();
            
            assert future.isDone();

            if (future.isCancelled()) {
                // user cancel connection
            } else if (!future.isSuccess()) {
                Log.e(TAG, future.getCause().getMessage(), future.getCause());
            } else {
                Channel channel = future.getChannel();
                CHANNEL_TRACKER.addOutgoing(channel);
                entry = updateUUID2ChannelEntryMap(destUUIDHash, channel);
                if (entry == null) {
                    // the peer has a mapped channel already (a firewalled node's type 5 opens
                    // another): this one is used without being mapped
                    entry = new ChannelEntry(this, destUUIDHash, channel);
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "newEntry() exception handled, returning null. (" + ex.getMessage() + ")");
            return null;
        }
        
        Log.v(TAG, "newEntry() - Created new entry OK");
        return entry;
    }
    
    
    /**
     * Returns the entry for the given UUID hashcode; dead entries are cleared and null is returned.
     * 
     * @param uuidHashCode
     * @return the channel entry
     */
    public ChannelEntry getEntry(int uuidHashCode) {
        ChannelEntry entry = null;
           
        if (this._channelMap.containsKey(uuidHashCode)) {
            entry = this._channelMap.get(uuidHashCode);
            if (entry != null && !entry.isAlive()) {
                clearEntryByChannel(entry.channel);
                entry.channel.close();
                entry = null;
            }
        }
        return entry;
    }
    
    
    /**
     * Gets an entry matching the given criteria, or if not found, attempts to
     * create one, then sends the message over it.
     * 
     * @param destAddr address of the node to send the message to
     * @param destPort port of the node to send the message to
     * @param msg Message to send to the other node.
     * @param existingEntryDestUUIDHash UUID hashcode of the other node
     */
    public void getEntryAndSend(InetAddress destAddr, int destPort, ObmeRixMessage msg, int existingEntryDestUUIDHash){
        // lookup the channel entry in socket map
        ChannelEntry tuple = getEntry(existingEntryDestUUIDHash);
        
        if (tuple != null && !isChannelEntryGood(tuple)) {
            clearEntryByChannel(tuple.channel);
            Log.v(TAG, "getEntryAndSend(): Not sending message, channel was bad.");
        } else {
            if (tuple == null || (GlobalVariables.IS_FIREWALLED && msg.getType() == 5) ) {
                // if we don't have a entry for this peer, or we're firewalled and the message is of type 5,
                // then create a new one
                tuple = newEntry(destAddr, destPort, existingEntryDestUUIDHash, msg.getType() != 5);
            }
            if (isChannelEntryGood(tuple)) {
                writeMessage(tuple.channel, msg);
            } 
        }
    }
    
    
    
    /**
     * Runs an inspection on the channels within the tuple to see if they are open
     * 
     * @param tuple
     * @return
     */
    private boolean isChannelEntryGood(ChannelEntry tuple) {
        return (tuple != null
                && tuple.channel != null 
                && tuple.channel.isOpen()
                && tuple.channel.isConnected()
                && tuple.channel.isBound()
                && tuple.channel.isReadable()
                && tuple.channel.isWritable());
    }
    
    /**
     * Serializes the message and writes it to the given channel.
     * 
     * Closes bad channels when detected.
     */
    private void writeMessage(Channel c, ObmeRixMessage msg){      
        byte[] serialized;
        try {
            // serialize msg and send
            serialized = msg.toBytes();
        } catch (Exception ex) {
            Log.e(TAG, "MessageCourier.sendMessage exception on toBytes()- msg Type "
                    + ObmeRixUtils.getMessageTypeAsString(msg.getType()));
            clearEntryByChannel(c);
            return;
        }
        try {
            // put message in buffer
            ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(serialized);
            
            // write message to channel
            c.write(buffer);

        } catch (Exception ex) {
            Log.e(TAG, "Failed to send message (type: " + ObmeRixUtils.getMessageTypeAsString(msg.getType()) 
                    + ") via generic TCP channel " + c.getRemoteAddress());
            clearEntryByChannel(c);
        }
    }
    
    /**
     * Closes the given channel and removes its entry from the channel map.
     * 
     * @param channel the channel we are trying to clear
     */
    public void clearEntryByChannel(Channel channel) {
        if (channel != null) {
            channel.close();
        } else {
            return;
        }
        
        Set<IntegerMap.Entry<ChannelEntry>> entrySet = _channelMap.entrySet();
        if (entrySet != null) {
            Iterator<IntegerMap.Entry<ChannelEntry>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                try {
                    IntegerMap.Entry<ChannelEntry> entry = iterator.next();
                    ChannelEntry tuple = entry.getValue();
                    if (tuple.channel.getId() == channel.getId()) {
                        clearEntryByUUIDHashCode(tuple.uuidHashCode);
                        break;
                    }
                } catch (ConcurrentModificationException ex) {
                    // keep iterating over the remaining entries
                }
            }
        }
    }
    
    /**
     * Clears the channel's entry in the internal and the external controller, those that run.
     */
    public static void clearEntryByChannelEverywhere(Channel channel) {
        for (NioSocketController controller : new NioSocketController[] { INTERNAL, EXTERNAL }) {
            if (controller != null) {
                controller.clearEntryByChannel(channel);
            }
        }
    }

    /**
     * Removes the entry for the given UUID hashcode and closes its channel.
     * @param uuidHashcode
     */
    public void clearEntryByUUIDHashCode(int uuidHashcode) {
        ChannelEntry removedEntry = _channelMap.remove(uuidHashcode);
        if (removedEntry != null) {
        	removedEntry.channel.close();
        	CHANNEL_TRACKER.remove(removedEntry.channel);
        }
    }
    
    public void clearChannelMap() {
        _channelMap.clear();
    }
    
    
    /**
     * Puts the given channel and destination UUID into the channel map, unless an entry already exists.
     * @param uuidHashCode
     * @param channel
     * @return the new entry, or null if one already existed
     */
    public ChannelEntry updateUUID2ChannelEntryMap(int uuidHashCode, Channel channel) {
        
        if (uuidHashCode == -1) {
            // log the current stack to find out where the invalid hashcode comes from
            Log.v(TAG, "How did this happen?");
            StackTraceElement[] stack = Thread.getAllStackTraces().get(Thread.currentThread());
            for (int i = 0; i < stack.length; i++) {
                Log.i(TAG, stack[i].toString());
            }
        }
        
        ChannelEntry entry = null;
        
        if (!_channelMap.containsKey(uuidHashCode)) {
            
            // push entry into channelMap
            entry = new ChannelEntry(this, uuidHashCode, channel);
            _channelMap.put(uuidHashCode, entry);
        }
        
        return entry;
    }
    
    /**
     * Check table determining whether or not the opCode given is a TCP message
     * type.
     * 
     * @param elem - the Element message we are sending
     * @return - true if it's a message that can switch to TCP, false otherwise
     */
    public boolean isTCPMessage(ObmeRixMessage elem) {

        boolean hasUUID = elem.remoteUUID != null;
        
        // check if the element is tagged with a remote UUID and if we've encountered this peer before
        boolean destUUIDKnown = false;
        if (hasUUID) {
            destUUIDKnown = hasEntryForPeerHashCode(ByteUtils.uuidToHashCode(elem.remoteUUID));
        }
        
        // search messages use TCP if a connection to the peer already exists
        boolean isTCPSearchResult = false;
        if ((elem.getType() == 6 || elem.getType() == 7) && destUUIDKnown) {
            isTCPSearchResult = true;
        }
        
        
        boolean result = false;
        
        if (!GlobalVariables.IS_FIREWALLED) {
            // if we are NOT firewalled
            
            boolean isPingToFirewalledPeer = hasUUID && elem.getType() == 0 && destUUIDKnown;
            
            // if the message is part of the table and not already being handled by special logic for pings, or it is only allowed via
            // persistent tcp connections
            result = isTCPMessageType(elem.getType()) || isPingToFirewalledPeer || isTCPSearchResult;
        
        } else {
            // if are ARE firewalled
            
            // specific check for the peerlist request to altamira peer
            boolean isPeerListRequest = elem.getType() == 8 && elem.getDestinationAddress().equals(GlobalVariables.ADDRESS_ALTAMIRA);
            
            // specific check for ping to non-altamira peer:
            // as a firewalled node, pings to non-altamira peers are always sent via TCP,
            // regardless of whether a previous TCP connection exists
            boolean isPingToNonAltamiraPeer = elem.getType() == 0 && !elem.getDestinationAddress().equals(GlobalVariables.ADDRESS_ALTAMIRA);
            
            // if the message is part of the table and not already being handled by special logic for peerlist request or ping
            // if it is only allowed via an existing persistent tcp connection
            result = isTCPMessageType(elem.getType()) || isPeerListRequest || isPingToNonAltamiraPeer || isTCPSearchResult;
        }
        
        return result;
    }
    
    private boolean isTCPMessageType(int type) {
        return type >= 0 && type < _isTCPMessage.length && _isTCPMessage[type];
    }
    
    public boolean hasEntryForPeerHashCode(int weakHashCode) {
        return this._channelMap != null && this._channelMap.size() != 0 && this._channelMap.containsKey(weakHashCode);
    }
    
    public void printEntries(int uuidHashCodeToPoint) {
        if (_channelMap == null || _channelMap.size() == 0) {
            Log.v(TAG, "printEntries(): No entries to print yet.");
            return;
        }
        
        Set<IntegerMap.Entry<ChannelEntry>> entrySet = _channelMap.entrySet();
        
        if (entrySet.size() == 0) {
            Log.v(TAG, "printEntries(): Entry set is empty.");
        }
        
        Log.v(TAG, String.format("\n  %1$-12s %2$-12s %3$-5s | %4$-5s %5$-5s\n", "UUID", "IP", "PPort", "RPort", "LPort"));
        
        String remoteIP = "n/a";
        String peerPort = "n/a";
        Iterator<IntegerMap.Entry<ChannelEntry>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            try {
                IntegerMap.Entry<ChannelEntry> entry = iterator.next();
                int hashCode = entry.getKey();
                ChannelEntry tuple = entry.getValue();
                
                String direction = (CHANNEL_TRACKER.isIncoming(tuple.channel)) ? "INCOMING" : "OUTGOING";
                
                if (tuple == null) {
                    continue;
                } else {
                    
                    String pointer = "";
                    if (hashCode == uuidHashCodeToPoint) {
                        pointer = "> ";
                    }
                    
                    Peer p = Engine.INSTANCE.PEER_MANAGER.findPeerByUUIDWeakHashCode(hashCode);
                    String peerNick = "n/a";

                    String channelRemoteAddress = tuple.channel.getRemoteAddress().toString();
                    if (p != null) {
                        peerNick = p.getNickname();
                        if (p.address.outerInetAddress != null) {
                            remoteIP = p.address.outerInetAddress.getHostAddress();
                            peerPort = String.valueOf(p.address.outerListeningPort);
                        } else if (p.address.innerInetAddress != null) { 
                            // only fall back on inner address if we never received outer
                            remoteIP = p.address.innerInetAddress.getHostAddress() + "(i)";
                            peerPort = String.valueOf(p.address.innerListeningPort);
                        }
                    } else {
                        remoteIP = "n/a";
                        peerPort = "n/a";
                    }
                    
                    Log.v(TAG, pointer
                            + String.format("%1$-12d %2$-12s %3$-5s | %4$s (nickname: %5$s) %6$s", hashCode, remoteIP, peerPort,
                                    channelRemoteAddress, peerNick, direction));
                }
            } catch (Exception ex) {
                // skip entries that can't be printed
            }
        }
        
        Log.v(TAG, "");
    }
    
    /**
     * Would creating a new connection overcommit this server?  Make sure we don't have reached max connections yet.
     * 
     * @return
     */
    public boolean newChannelAllowed() {
        
        if (_channelMap == null) {
            return false;
        }
        
        // check channel map size against ceiling, if >= ceiling return false
        if (this._channelMap.size() >= _maxChannels) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Establish a connection to another host.
     * 
     * @param address
     *            -- Address of connectee
     * @param port
     *            -- Port to connect to
     * @return SocketChannel channel -- The channel opened to the server
     */
    public SocketChannel createChannel(InetAddress address, int port) {

        Channel myChannel;

        try {
            ChannelFuture future = this._clientBootstrap.connect(new InetSocketAddress(ObmeRixUtils.fastResolveAddress(address), port));
            future.awaitUninterruptibly();

            assert future.isDone();
            
            if (future.isCancelled()) {
                // Connection attempt cancelled by user.
                myChannel = null;
            } else if (!future.isSuccess()) {
                Log.e(TAG, future.getCause().getMessage(), future.getCause());
                myChannel = null;
            } else {
                // Connection established successfully
                myChannel = future.getChannel();
            }
        } catch (Exception io) {
            Log.e(TAG, "Can't open new channel", io);
            myChannel = null;
        }
        
        return (SocketChannel) myChannel;
        
    }
}
