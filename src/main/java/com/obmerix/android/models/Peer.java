/*
 * A peer's identity is its UUID alone: equals compares the UUID bytes and hashCode is derived from
 * them, so two Peer objects with different addresses, nicknames or file counts still match. The
 * identity fields are final, while the address and the firewalled flag can change, and the Address
 * helpers compare or copy the inner and outer halves separately. A Peer is built either from a
 * received ping plus the addresses it was seen at, or from a PeerListItem relayed by others. isMe
 * marks the peer whose UUID is this device's.
 */
package com.obmerix.android.models;

import com.obmerix.android.util.ByteUtils;
import com.obmerix.android.util.GlobalVariables;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Another device of the network (or this one), known by its UUID. The peer cache keys peers by
 * hashCode(), the weak hash code of the UUID.
 */
public class Peer {

    public final Address address = new Address();
    public boolean isFirewalled;
    public boolean isMe;

    private final byte[] _uuid;
    private final String _nickname;
    private final int _numSharedFiles;
    private final Location _location;

    /**
     * A peer as its ping describes it, reached at the given inner or outer address.
     */
    public Peer(InetAddress innerAddress, int innerPort, InetAddress outerAddress, int outerPort, PingMessage ping) {
        // The UUID comes from the ping's header, so it is the sender's UUID as the message states
        // it.
        this(ping.getUUID(), ping.getNickname(), ping.getNumSharedFiles(), ping.getLocation());
        address.innerInetAddress = innerAddress;
        address.innerListeningPort = innerPort;
        address.outerInetAddress = outerAddress;
        address.outerListeningPort = outerPort;
        isFirewalled = ping.isFirewalled();
    }

    public Peer(PeerListItem item) {
        // A list item holds only the two coordinates, so a new Location is built from them.
        this(item.uuid, item.nickname, item.numSharedFiles, new Location(item.latitude, item.longitude));
        address.innerInetAddress = item.innerAddress;
        address.innerListeningPort = item.innerPort;
        address.outerInetAddress = item.outerAddress;
        address.outerListeningPort = item.outerPort;
        isFirewalled = item.isFirewalled;
    }

    private Peer(byte[] uuid, String nickname, int numSharedFiles, Location location) {
        _uuid = uuid;
        _nickname = nickname;
        _numSharedFiles = numSharedFiles;
        _location = location;
        // Fixed at construction, by comparing against GlobalVariables.UUID as it is at that
        // moment; Engine.create sets that value.
        isMe = Arrays.equals(uuid, GlobalVariables.UUID);
    }

    public byte[] getUUID() {
        return _uuid;
    }

    public String getNickname() {
        return _nickname;
    }

    public int getNumSharedFiles() {
        return _numSharedFiles;
    }

    public Location getLocation() {
        return _location;
    }

    /**
     * Kilometres between the two peers' locations.
     */
    public double distanceTo(Peer peer) {
        return _location.distanceTo(peer._location);
    }

    @Override
    public int hashCode() {
        // Equal UUID bytes give equal hashes, as equals requires; different UUIDs may still
        // collide.
        return ByteUtils.uuidToHashCode(_uuid);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Peer && Arrays.equals(_uuid, ((Peer) obj)._uuid);
    }

    @Override
    public String toString() {
        // Prefers the inner address, the same choice ObmeRixMessage.setDestination makes.
        return _nickname + "@" + (address.innerInetAddress != null ? address.innerInetAddress + ":" + address.innerListeningPort : address.outerInetAddress + ":" + address.outerListeningPort);
    }

    /**
     * Where a peer is reached: inside this device's network (inner) or from outside it (outer).
     */
    public static final class Address {

        public InetAddress innerInetAddress;
        public int innerListeningPort;
        public InetAddress outerInetAddress;
        public int outerListeningPort;

        /**
         * A side counts only when both addresses know it, so a null on either side never reports a
         * change. For example, with both inner addresses known and ports 1000 and 1001 this
         * returns true, but if this inner address is null it returns false whatever the ports are.
         */
        public boolean portChanged(Address other) {
            return (other.innerInetAddress != null && innerInetAddress != null && other.innerListeningPort != innerListeningPort)
                    || (other.outerInetAddress != null && outerInetAddress != null && other.outerListeningPort != outerListeningPort);
        }

        public boolean addressChanged(Address other) {
            // Uses the same null rule as portChanged, but compares the InetAddress values instead
            // of the ports.
            return (other.innerInetAddress != null && innerInetAddress != null && !other.innerInetAddress.equals(innerInetAddress))
                    || (other.outerInetAddress != null && outerInetAddress != null && !other.outerInetAddress.equals(outerInetAddress));
        }

        public void setInnerAddress(Address from) {
            // The address and port are copied together so that they stay paired.
            innerInetAddress = from.innerInetAddress;
            innerListeningPort = from.innerListeningPort;
        }

        public void setOuterAddress(Address from) {
            outerInetAddress = from.outerInetAddress;
            outerListeningPort = from.outerListeningPort;
        }

        /**
         * Reached only from outside this device's network.
         */
        public boolean isRemote() {
            // With no inner address, the peer can only be reached through its outer one.
            return innerInetAddress == null && outerInetAddress != null;
        }
    }

    /**
     * A place on Earth. An unknown place is the South Pole, in Antarctica, which distances leave
     * out.
     */
    public static final class Location {

        /**
         * At latitude -90, UNKNOWN passes isAntartica.
         */
        public static final Location UNKNOWN = new Location(-90, 0);

        public final double latitude;
        public final double longitude;

        public Location(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public boolean isAntartica() {
            return latitude < -60;
        }

        /**
         * Great-circle kilometres to the other place.
         */
        public double distanceTo(Location other) {
            double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(other.latitude);
            double dLat = lat2 - lat1, dLon = Math.toRadians(other.longitude - longitude);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            // Haversine formula with an Earth radius of 6371 km; Math.min keeps rounding from
            // passing 1 to asin. From (0,0) to (0,90): a = sin²(π/4) = 0.5, sqrt gives 0.7071,
            // asin gives π/4, and 2·6371·0.7854 ≈ 10007 km.
            return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
        }
    }
}
