/*
 * Keeps a cache of known peers, keyed by each peer's hash code, that expires old entries, and
 * decides which peers may join it when it is full. Incoming pings pass through onMessageReceived
 * into updatePeerCache, which adds, merges, removes or refuses the peer and triggers pings and
 * peer-list exchanges. When the cache is full, distance from our own peer (_me) decides who stays:
 * _farthest is recomputed after each change and may be evicted for a closer newcomer. Ping rounds,
 * peer-list exchanges and probes for new peers are each held back by their own timestamp so they
 * are not repeated too often.
 */
package com.obmerix.android.services.managers;

import android.util.Log;

import com.obmerix.android.models.ObmeRixMessage;
import com.obmerix.android.models.Peer;
import com.obmerix.android.models.PingMessage;
import com.obmerix.android.services.Engine;
import com.obmerix.android.services.nio.NioSocketController;
import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.ObmeRixUtils;
import com.obmerix.android.util.GlobalVariables;
import com.obmerix.android.util.IntegerConcurrentExpirablesHashtable;
import com.obmerix.android.util.MapFunction;
import com.obmerix.android.util.NetworkUtils;
import com.obmerix.android.util.algorithms.IntegerHashSet;
import com.obmerix.android.util.concurrent.AbstractRunnable;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the cache of known peers and exchanges pings and peer lists with them.
 */
public final class PeerManager extends AbstractManager<PingMessage> {
	private static final String TAG = "FW.PeerManager";
	
	/**
	 * Minimum gap in milliseconds between peer-list exchanges; one shared timestamp gates all
	 * peers, not each one separately.
	 */
	private static final long INTERVAL_BETWEEN_PEER_EXCHANGES = 5000;
	
	/**
	 * When we last pinged all peers.
	 */
	private long _lastTimePingRound = 0;
	/**
	 * When we last looked for new peers.
	 */
	private long _lastTimeProbeNewPeers = 0;
	private static final long PROBE_NEW_PEERS_TIMEOUT = 10000;
	/**
	 * Farthest cached peer from _me that is outside Antarctica; it stays unchanged while our own
	 * location is unknown or in Antarctica.
	 */
	private Peer _farthest;
	/**
	 * Hash codes of blacklisted peers; the shown code only adds to it, so a blacklisted peer is
	 * kept out until this manager is recreated.
	 */
	private IntegerHashSet _blackList;

        public PeerManager(){
            // Entries expire after ANDROID_PEER_CACHE_TIMEOUT; expired peers go to the callback
            // below rather than just vanishing.
            _peerCache = new IntegerConcurrentExpirablesHashtable<Peer>(GlobalVariables.ANDROID_PEER_CACHE_TIMEOUT,false);
            _peerCache.setOnPurgeOldCallback(new IntegerConcurrentExpirablesHashtable.OnPurgeOldCallback<Peer>(){
                @Override
                public void onExpired( List<Peer> expiredElements ) {
                    Log.v(TAG, "Removing expired properly");
                    for (Peer p : expiredElements){
                        // Goes through remove so that an expired peer also gets a goodbye, loses
                        // its NIO entries and peer-list item, and _farthest is recomputed.
                        PeerManager.this.remove(p);
                    }
                }
            });

            _blackList = new IntegerHashSet();
        }

        /**
         * Merges a peer seen in a ping into the cache: unknown peers are admitted, refused or
         * swapped in for the farthest one, and known peers are refreshed or removed when
         * disconnecting or blacklisted.
         */
        public void updatePeerCache(Peer peer,boolean isDisconnecting,boolean allowPeerIn){
            greetPeers(); // we want to greet back no matter what, otherwise we looks unresponsive

            if (!_peerCache.containsKey(peer.hashCode())) // put if not there already
            {
                if (!isDisconnecting) {
                    // With MAX_PEERS at 20, a cache of 20 or more peers counts as full.
                    boolean isFull = _peerCache.size() >= GlobalVariables.MAX_PEERS;

                    // Stays false while _farthest or _me is unknown, so no swap can happen before
                    // both exist.
                    boolean closerThanFarthest = (_farthest != null) && (_me != null) &&
                            _me.distanceTo(peer) < _me.distanceTo(_farthest);

                    // Reads as (isFull && !allowPeerIn) || blacklisted, so a full cache still
                    // takes a peer when allowPeerIn is true, and a blacklisted peer is never added
                    // here.
                    if (isFull && allowPeerIn == false || _blackList.contains(peer.hashCode())) {
                        // The blacklist is checked again because the outer condition also holds
                        // for blacklisted peers; only full-cache refusals of peers closer than a
                        // farthest peer that shares no files try a swap.
                        if (isFull && closerThanFarthest && _farthest.getNumSharedFiles() == 0 && !_blackList.contains(peer.hashCode())) {
                            putNewPeerRemoveFarthest(peer);
                        }
                    } else {
                        putNewPeer(peer);
                    }
                }
            }
            else {
                if (isDisconnecting == false && _blackList.contains(peer.hashCode()) == false) {
                    if (ObmeRixUtils.isMe(peer)){//do NOT purge my peer.
                        _peerCache.put(peer.hashCode(), peer);
                        return;
                    }

                    Peer old = _peerCache.get(peer.hashCode());

                    if (old == null) // just because it was there doesn't mean it's not
                    { // purged so we have to protect against errors
                        notifyObservers(10002);
                        return;
                    }
                    else {
                        // Compared before the new peer's address is filled in from the old one
                        // below, so the flags reflect what the ping itself carried.
                        boolean portChanged = old.address.portChanged(peer.address);
                        boolean addressChanged = old.address.addressChanged(peer.address);
                        boolean filesChanged = (old.getNumSharedFiles() != peer.getNumSharedFiles());

                        // A ping may carry only one of the inner and outer addresses, so the
                        // missing half is kept from the cached entry.
                        if (peer.address.innerInetAddress == null && old.address.innerInetAddress != null) {
                            peer.address.setInnerAddress(old.address);
                        }

                        if (peer.address.outerInetAddress == null && old.address.outerInetAddress != null) {
                            peer.address.setOuterAddress(old.address);
                        }

                        // Once a peer is marked firewalled, a later ping saying otherwise does not
                        // clear the flag.
                        if (peer.isFirewalled == false && old.isFirewalled) {
                            peer.isFirewalled = true;
                        }

                        _peerCache.put(peer.hashCode(), peer);

                        // Exchanges again with a small cache (under 5 peers) or when the peer
                        // moved; greetAndPeerListExchange still enforces its own 5 s gate.
                        if (_peerCache.size() < 5 || portChanged || addressChanged) {
                            greetAndPeerListExchange(peer);
                        }

                        // Observers are told only of changes they show: a new nickname or a
                        // different shared-file count.
                        if (!old.getNickname().equals(peer.getNickname()) || filesChanged) {
                            notifyObservers(10002);
                        }
                    }
                }
                else {
                    // A known peer that says goodbye or is blacklisted is dropped from the cache.
                    remove(peer);
                }

                // Only reached for peers already cached; new peers trigger exchanges through
                // putNewPeer instead.
                probeNewPeers();
            }
        }

	/**
	 * Asks the peer list manager for more peers at most once every 10 s, and only when the cache
	 * has 5 or fewer peers and the altamira preference is on.
	 */
	public void probeNewPeers() {
            long now = System.currentTimeMillis();
            long diff = now - _lastTimeProbeNewPeers;
		
        if (diff >= PROBE_NEW_PEERS_TIMEOUT) {
            // Stamped even when no request is sent, so the next check waits a full interval.
            _lastTimeProbeNewPeers = now;

            if (_peerCache.size() <= 5 && Engine.INSTANCE.CONFIGURATION.getBoolean("obmerix.prefs.network.altamira")) {
                Log.d(TAG, "Looking for more peers since peerCache has " + _peerCache.size() + " elements");
                Engine.INSTANCE.PEER_LIST_MANAGER.requestPeerListFromAltamira(GlobalVariables.PEER_LIST_MANAGER_DELAY, GlobalVariables.PEER_LIST_MANAGER_MAX_TRIES);
            }
        }
	}

        /**
        * Drops far peers and puts the given one in if it is closer than the farthest one.
        */
       private void putNewPeerRemoveFarthest(Peer peer) {
           // Distances are only compared when both locations are known and neither is in
           // Antarctica.
           if (_farthest != null && _me.getLocation() != null && peer.getLocation() != null &&
                   !_me.getLocation().isAntartica() && !peer.getLocation().isAntartica()) {
               if (removeFarPeers() > 0) {
                   // The new peer is added only if the cache is still at or above MAX_PEERS after
                   // removal and it is closer than the recomputed _farthest.
                   if (_peerCache.size() >= GlobalVariables.MAX_PEERS) {
                       if (_farthest == null || _me.distanceTo(peer) < _me.distanceTo(_farthest)) {
                           Log.v(TAG, "Adding new closer peer. " + peer.getNickname());
                           putNewPeer(peer);
                       }
                   }
               }
           }
       }

       /**
        * Removes only the excess above MAX_PEERS, farthest first, and returns how many were
        * removed; with MAX_PEERS 20 and 22 cached, two rounds run, while at exactly 20 none run
        * and 0 is returned.
        */
       private int removeFarPeers() {
           int retVal = 0;
           int amountToRemove = 0;

           if (_peerCache != null && _peerCache.size() != 0 && _me != null && _me.getLocation() != null && !_me.getLocation().isAntartica()) {
               if (_peerCache.size() >= GlobalVariables.MAX_PEERS) {
                   amountToRemove = _peerCache.size() - GlobalVariables.MAX_PEERS;
                   updateFarthestPeer();
                   while (amountToRemove > 0) {
                       // A skipped peer still uses up one round, so no other peer is removed in
                       // its place.
                       if (isFarthestPeerTransferingFiles()) { // if we're talking to that peer, then it's not that "far" ...                            
                           amountToRemove--;
                           Log.v(TAG, "Skipped a far one. We're transferring.");
                           continue;
                       }
                       if (_farthest != null) {
                           if (_peerCache.containsKey(_farthest.hashCode())) {
                               updateFarthestPeer();
                           }
                           // remove() itself recomputes the farthest peer, so _farthest
                           // already points to another peer (or none) after it.
                           Peer far = _farthest;
                           remove(far);
                           retVal++;
                           Log.v(TAG, "Removed a far one " + far.getNickname());
                           updateFarthestPeer();
                       }
                       amountToRemove--;
                   }
               }
           }
           return retVal;
       }

	private boolean isFarthestPeerTransferingFiles() { // if we're talking to that peer, then it's not that "far" ...
		// A peer we are downloading from or uploading to counts as busy and is not evicted for
		// distance.
		return _farthest != null && 
					  (Engine.INSTANCE.TRANSFER_MANAGER.isDownloadingFromPeer(_farthest) ||
					   Engine.INSTANCE.TRANSFER_MANAGER.isUploadingToPeer(_farthest));
	}

	/**
	* Firewalled peers are dropped when they are in Antartica or farther than the farthest one.
	*/
	private void putNewPeer(Peer peer) {
            // A firewalled newcomer is turned away when it is in Antarctica or farther than
            // _farthest; otherwise it joins like any other peer.
            if (peer.isFirewalled && _farthest != null) {
                boolean isAntartica = peer.getLocation().isAntartica();
                boolean isFarther = _me.distanceTo(peer) > _me.distanceTo(_farthest);
                if (isAntartica || isFarther) {
                    // remove also sends a goodbye and clears NIO entries, even though this peer
                    // was never cached.
                    remove(peer);
                    return;
                }
            }

            // Order matters: the peer is cached before _farthest is recomputed so it can be
            // chosen, and before the exchange so replies find it.
            Engine.INSTANCE.PEER_LIST_MANAGER.whiteListPeer(peer);
            _peerCache.put(peer.hashCode(), peer);
            updateFarthestPeer();
            notifyObservers(10004);
            greetAndPeerListExchange(peer);
	}
	
	private void greetAndPeerListExchangeWithAll() {
            // Iterates over a copy, so cache changes made by the exchanges cannot disturb the
            // loop.
            List<Peer> buddies = new ArrayList<Peer>(_peerCache.values());

            ObmeRixUtils.map(buddies, new MapFunction<Peer>() {
                @Override
                public void map(Peer peer) {
                    // The 5 s gate is shared, so once one of these exchanges stamps
                    // _lastPeerExchange, later checks within 5 s return without sending.
                    greetAndPeerListExchangeAsync(peer);
                }
            });
	}
	
	private void sendPingToPeers(final boolean bye, final boolean force) {
		long now = System.currentTimeMillis();
		// Ping rounds run at most once every 10 s unless forced, as goodbyes are.
		long nextPingTime = _lastTimePingRound + 10000;
		if (force || now >= nextPingTime) {
			
			// Stamped before sending, so a call made during this round does not start another one.
			_lastTimePingRound = now;
			
			List<Peer> buddies = new ArrayList<Peer>(_peerCache.values());
	
			ObmeRixUtils.map(buddies, new MapFunction<Peer>() {
				@Override
				public void map(Peer peer) {
					// Checks only the isMe flag, not ObmeRixUtils.isMe.
					if (!peer.isMe){ // skip myself
						sendPing(peer, bye);
					}
				}
			});
		}
	}
	
	private void greetPeers() {
		sendPingToPeers(false,false);
	}

	private void goodByePeers() {
		sendPingToPeers(true,true);
	}
	
	public void greetAndPeerListExchange(Peer peer) {
		// Skips null peers and ourselves, and any call less than 5 s after the last completed
		// exchange with any peer.
		if (peer == null || ObmeRixUtils.isMe(peer) || tooSoonForAnotherPeerListRequest()) {
			return;
		}
		
		sendPing(peer,false);
		Engine.INSTANCE.PEER_LIST_MANAGER.sendPeerListMessage(peer);
		Engine.INSTANCE.PEER_LIST_MANAGER.requestPeerListFromPeer(peer);
		
		// Stamped only after both peer-list messages are queued; calls that return early leave it
		// unchanged.
		_lastPeerExchange = System.currentTimeMillis();
	}

	/**
	 * Runs greetAndPeerListExchange for the peer on the thread pool.
	 */
	public void greetAndPeerListExchangeAsync(final Peer p) {
		Engine.INSTANCE.THREAD_POOL.execute(new AbstractRunnable("PeerManager::greetAndPeerListExchangeAsync("+p+")") {
			@Override
			public void run() {
				greetAndPeerListExchange(p);
			}
		});
	}
	
	private long _lastPeerExchange;

	private boolean tooSoonForAnotherPeerListRequest() {
		return System.currentTimeMillis() - _lastPeerExchange < INTERVAL_BETWEEN_PEER_EXCHANGES;
	}

	/**
	 * Prefers the inner address and its listening port and falls back to the outer one; if neither
	 * is known, nothing is sent.
	 */
	void sendPing(Peer peer, boolean bye) {
		PingMessage pong = null;
		if (peer.address.innerInetAddress != null) {
			pong = Engine.INSTANCE.PEER_DISCOVERY_ANNOUNCER.createDirectedPingMessage(
					ObmeRixUtils.decidePortForDestination(peer),
					bye, 
					peer.address.innerInetAddress, 
					peer.address.innerListeningPort, 
					peer.getUUID());
			Engine.INSTANCE.MESSAGE_COURIER.addElement(pong);
		} else if (peer.address.outerInetAddress != null){	
			pong = Engine.INSTANCE.PEER_DISCOVERY_ANNOUNCER.createDirectedPingMessage(
					ObmeRixUtils.decidePortForDestination(peer),
					bye, 
					peer.address.outerInetAddress, 
					peer.address.outerListeningPort, 
					peer.getUUID());
			Engine.INSTANCE.MESSAGE_COURIER.addElement(pong);
		}
	}

	@Override
	public void onMessageReceived(PingMessage elem) {
		// While our own peer or its inner address is unknown, a ping from our own network address
		// is taken as ourselves and stored as a local peer.
		Peer me = getMe();
		if (me == null || me.address.innerInetAddress == null){
			/**
			 * If the ping comes from our own address, add it as a local peer.
			 */
			InetAddress myAddressForInteraction = NetworkUtils.getInetAddress();
			if (myAddressForInteraction != null && myAddressForInteraction.equals(elem.getOriginAddress())){
				Peer peer = new Peer(elem.getOriginAddress(), elem.getListeningPort(), null, -1, elem);
				// allowPeerIn is false here, so our own entry is not forced into a full cache.
				updatePeerCache(peer, elem.getBye(), false);
				return;
			}
		}
		// Any ping with an origin address starts out as remote; the octet check below can mark it
		// local once our inner address is known.
		boolean isRemote = false;
		if (elem.getOriginAddress() != null){			
			isRemote = true;
		}
		if (me != null && me.address != null && me.address.innerInetAddress != null && elem.getOriginAddress() != null) {
			isRemote = NetworkUtils.areRemoteByOctectCheck(me.address.innerInetAddress, elem.getOriginAddress());
		} 
		Peer peer;
		if (isRemote){			
			peer = new Peer(null, -1, elem.getOriginAddress(), elem.getListeningPort(), elem); // put a peer in our list so we can engage before receiving PeerToPeer messages
		} else {
			peer = new Peer(elem.getOriginAddress(), elem.getListeningPort(), null, -1, elem); // put a peer in our list so we can engage before receiving PeerToPeer messages
		}
		// Local peers may enter even a full cache; remote ones are subject to the distance swap.
		updatePeerCache(peer, elem.getBye(), !isRemote);
		
		if (elem.getBye() && !ObmeRixUtils.isMe(peer)) {
			// A goodbye also tears down open NIO connections, but never for our own peer.
			removeFromNIOSocketController(peer);
		}
	}

	/**
	* Removes the peer's NIO socket entries by UUID hash code.
	*/
	private void removeFromNIOSocketController(Peer peer) {
            // Both controllers may be null, so each is checked before its entries are cleared.
            int uuidWeakHashcode = ByteUtils.uuidToHashCode(peer.getUUID());
            if (NioSocketController.INTERNAL != null) {
                NioSocketController.INTERNAL.clearEntryByUUIDHashCode(uuidWeakHashcode);
            }

            if (NioSocketController.EXTERNAL != null) {
                NioSocketController.EXTERNAL.clearEntryByUUIDHashCode(uuidWeakHashcode);
            }
	}
	
        private IntegerConcurrentExpirablesHashtable<Peer> _peerCache;

	public List<Peer> getPeers() {
            // Purging first means expired peers are removed through the constructor's callback
            // before the list is built.
            _peerCache.purgeOld();

            List<Peer> retVal;
            if (_peerCache.size() == 0) {
                retVal = new ArrayList<Peer>();
            } else {
                retVal = new ArrayList<Peer>(_peerCache.values());
            }
            return retVal;
	}
	
	public Peer findPeerByUUID(byte[] remoteSideUUID) {
		if (remoteSideUUID == null){
			return null;
		}
		// Looks the cache up by the UUID's hash code, so it finds a peer only when that value
		// matches the key it was stored under.
		int remoteSideUUIDWeakHashCode = ByteUtils.uuidToHashCode(remoteSideUUID);
		return _peerCache.get(remoteSideUUIDWeakHashCode);
	}
	
	public Peer findPeerByUUIDWeakHashCode(int uuidHashCode) {
		return _peerCache.get(uuidHashCode);
	}
	
	public void connectAndNotify(){
		notifyObservers(10001);
	}
	
	public void disconnectAndNotify(){
		goodByePeers();
		// Goodbyes go out before the cache is cleared, because they need its peers. _me and the
		// farthest peer are reset so getMe looks it up again after reconnecting.
		_peerCache.clear();
		notifyObservers(10003);
		// Reset after the cache is cleared so getMe searches again and updateFarthestPeer starts
		// from an empty choice.
		_me = null;
		_farthest = null;
	}
	
	/**
	* Returns the cached peers whose address is remote.
	*/
	public List<Peer> getRemotePeers() {
		// Built from getPeers, so expired peers are purged before the remote filter is applied.
		List<Peer> result = new ArrayList<Peer>();
		List<Peer> peers = getPeers();
		for (int i = 0, size = peers.size(); i < size; i++) {
			Peer p = peers.get(i);
			if (p.address.isRemote()){
				result.add(p);
			}
		}	
		return result;
	}
	
	public void peerBroadcast(final ObmeRixMessage obmerixMessage,final boolean excludeMe) {
		ObmeRixUtils.map(getPeers(), new MapFunction<Peer>() {
			@Override
			public void map(Peer peer) {
				// A peer is skipped only when all three hold: excludeMe is true, the peer is us,
				// and the message type is 6; for example, a type 6 message with excludeMe true
				// skips only ourselves.
				if (!excludeMe || !ObmeRixUtils.isMe(peer) || obmerixMessage.getType() != 6)		
				{
					// Each peer gets its own message rebuilt from the original's bytes, so setting
					// one destination does not affect the others or the original.
					ObmeRixMessage msg = new ObmeRixMessage(obmerixMessage.toBytes());
					msg.setDestination(peer);
					Engine.INSTANCE.MESSAGE_COURIER.addElement(msg);
				}
			}
		});
	}


	/**
	 * Tears a peer down everywhere: goodbye, cache entry, observers, peer list, NIO sockets, then
	 * _farthest is recomputed.
	 */
	public void remove(Peer p) {
		if (_peerCache != null && p != null) {
			try {
				/******************
				* Say goodbye to the peer through the announcer
				******************/
				if (Engine.INSTANCE.PEER_DISCOVERY_ANNOUNCER != null) {
					Engine.INSTANCE.PEER_DISCOVERY_ANNOUNCER.sayGoodBye(p);
				}

				if (_peerCache.containsKey(p.hashCode())) {
					_peerCache.remove(p.hashCode());
				}

				notifyObservers(10002);

				if (Engine.INSTANCE.PEER_LIST_MANAGER != null) {
					Engine.INSTANCE.PEER_LIST_MANAGER.removePeerListItem(p.getUUID());
				}

				/*******************
				 * Remove all NIO connections to this endpoint
				 *******************/
				removeFromNIOSocketController(p);
				updateFarthestPeer();

				// Falling under 5 peers triggers an exchange with every remaining peer to refill
				// the cache.
				if (_peerCache.size() < 5) { // if we dropped below Peer requesting threshold, then ask all of them
					greetAndPeerListExchangeWithAll();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	private void updateFarthestPeer() {

		// _farthest is chosen again among the cached peers, so a removed one is not kept.
		// Antarctica peers are never chosen. Nothing is updated without our own location.
		if (_peerCache != null && _peerCache.size() != 0 && _me != null && _me.getLocation() != null && !_me.getLocation().isAntartica()) {
			// Cleared first so a peer no longer in the cache cannot stay farthest; it stays null
			// if every cached peer is in Antarctica.
			_farthest = null;
			Collection<Peer> peers = _peerCache.values();
			for (Peer p : peers) {
				if (!p.getLocation().isAntartica()) {
					if (_farthest == null) {
						_farthest = p;
						Log.v(TAG, "Got a new farthest " + p.getNickname());
					} else if (_me.distanceTo(p) > _me.distanceTo(_farthest)) {
						_farthest = p;
						Log.v(TAG, "Got a new farthest " + p.getNickname());
					}
				}
			}
		}

	}
	
	/**
	 * Purges expired peers, then exchanges with all that remain; nothing happens when the cache is
	 * empty.
	 */
	public void purgeOldPeers(){
		if (_peerCache != null && _peerCache.size() > 0){
			_peerCache.purgeOld();
			greetAndPeerListExchangeWithAll();
		}
	}
	
	private Peer _me;
	
	/**
	 * Found lazily by our UUID; while we are not cached it returns null and looks again on the
	 * next call.
	 */
	public Peer getMe() {
		if (_me == null) {
			_me = findPeerByUUID(GlobalVariables.UUID);
		}
		return _me;
	}

    /**
     * The hash code goes on the blacklist before removal, so later pings from this peer cannot
     * bring it back through updatePeerCache.
     */
    public void blackList(Peer peer) {
        _blackList.add(peer.hashCode());
        remove(peer);
    }

}
