/*
 * Chat text exchanged with a peer as a JSON message of type 10, which can also point at a shared
 * file and the peer that owns it. Outgoing messages are built from a text, a destination peer and
 * an optional file descriptor with its owner, and toJSON writes only the fields that are set.
 * fromJSON reads the same keys back into a message created from raw bytes, and equality treats
 * messages with the same text and UUID whose arrival times are close as one message.
 */
package com.obmerix.android.models;

import com.obmerix.android.util.ByteUtils;

import java.net.InetAddress;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage extends JSONMessage {
    
    public String text;
    public byte[] destinationUUID;
    public byte[] fileOwnerUUID;
    public Peer peer;
    public long timeOfArrival;
    public String uiTimeOfArrival;
    public FileDescriptor fileDescriptor;

    public ChatMessage(String text, Peer destination) {
        this(text, destination, null, null);
    }

    public ChatMessage(String text, Peer destination, FileDescriptor fileDescriptor, Peer fileOwnerPeer) {
        super((byte) 10);
        this.text = text;

        // A null destination leaves destinationUUID null, so toJSON then omits the destinationUUID
        // key.
        if (destination != null) {
            this.destinationUUID = destination.getUUID();
            setDestination(destination);
        }

        this.fileDescriptor = fileDescriptor;

        // The owner UUID is kept apart from the descriptor, and fromJSON restores the descriptor
        // only when both keys are present.
        if (fileOwnerPeer != null) {
            this.fileOwnerUUID = fileOwnerPeer.getUUID();
        }

    }

    public ChatMessage(byte[] data) {
        super(data);
    }

    public ChatMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }

    @Override
    public JSONMessage fromJSON(String messageJSON) {
        // Get JSON Object out of message
        try {
            final JSONObject jsonObj = new JSONObject(messageJSON);
            this.text = jsonObj.getString("text");

            if (jsonObj.has("destinationUUID")) {
                this.destinationUUID = ByteUtils.safeStringToByteArray(jsonObj.getString("destinationUUID"));
            }

            // A descriptor without an owner UUID is dropped on parsing; the owner UUID string is
            // passed as the second argument to FileDescriptor.fromJSON before being converted to
            // bytes.
            if (jsonObj.has("fileDescriptor") && jsonObj.has("fileOwnerUUID")) {
                String ownerUUID = jsonObj.getString("fileOwnerUUID");

                this.fileDescriptor = new FileDescriptor();
                this.fileDescriptor.fromJSON(jsonObj.getJSONObject("fileDescriptor").toString(), ownerUUID);

                this.fileOwnerUUID = ByteUtils.safeStringToByteArray(ownerUUID);
            }

            // An absent TOA leaves timeOfArrival at 0, which matches toJSON, since toJSON omits
            // the key when the value is 0.
            if (jsonObj.has("TOA")) {
                this.timeOfArrival = jsonObj.getLong("TOA");
            }
        } catch (JSONException ex) {
            // Malformed JSON or a missing text key surfaces as an unchecked RuntimeException that
            // wraps the JSONException.
            throw new RuntimeException(ex);
        }

        return this;
    }

    @Override
    public String toJSON() {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("text", this.text);

            if (this.destinationUUID != null) {
                jsonObj.put("destinationUUID", ByteUtils.byteArrayToSafeString(destinationUUID));
            }

            if (this.fileDescriptor != null) {
                jsonObj.put("fileDescriptor", this.fileDescriptor.toJSON());
            }

            if (this.timeOfArrival != 0) {
                jsonObj.put("TOA", this.timeOfArrival);
            }

            if(this.fileOwnerUUID != null) {
                jsonObj.put("fileOwnerUUID", ByteUtils.byteArrayToSafeString(this.fileOwnerUUID));
            }
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        return jsonObj.toString();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Sums Character.getNumericValue over the text: letters count 10 to 35 in either case,
        // digits count their value, and spaces and punctuation count -1; for example "ab" gives 10
        // + 11 = 21 and "a!" gives 10 - 1 = 9.
        for (int length = text.length(), i = 0; i < length; i++) {
            hash += Character.getNumericValue(text.charAt(i));
        }

        // Adds the descriptor's id and file type so that messages about different files usually
        // hash apart.
        if (fileDescriptor != null) {
            hash += fileDescriptor.id + fileDescriptor.fileType;
        }

        return hash;
    }

    /**
     * A chat message is the same as another when it has the same text and UUID,
     * arrived less than a second apart from it and refers to the same file
     * (or neither refers to a file).
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        ChatMessage another = (ChatMessage) obj;

        boolean sameUUID = Arrays.equals(getUUID(), another.getUUID());
        // Example: arrival times 5000 and 5999 differ by 999 and count as similar, while 5000 and
        // 6000 do not.
        boolean similarTime = Math.abs(timeOfArrival - another.timeOfArrival) < 1000;

        boolean sameFileDescriptor = false;
        // File parts match when both messages carry a descriptor and an owner UUID that compare
        // equal, or when neither carries a descriptor; a descriptor on only one side, or a missing
        // owner UUID, makes them differ.
        if (fileDescriptor != null && another.fileDescriptor != null && fileOwnerUUID != null && another.fileOwnerUUID != null) {
            sameFileDescriptor = fileDescriptor.equals(another.fileDescriptor) && Arrays.equals(fileOwnerUUID, another.fileOwnerUUID);
        } else if (fileDescriptor == null && another.fileDescriptor == null) {
            sameFileDescriptor = true;
        }

        return another.text.equals(text) && sameUUID && similarTime && sameFileDescriptor;
    }
}
