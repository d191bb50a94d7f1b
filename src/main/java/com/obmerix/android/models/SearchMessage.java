/*
 * A search query (type 6) or its response (type 7) as JSON. The key q holds the query text, and a
 * response adds files, an array of FileDescriptor objects. Whether files is present, not the type
 * byte, decides whether descriptors are read, so a query leaves fileDescriptors null. Each
 * received descriptor gets a key prefixed with the sender's header UUID, so the same file from two
 * peers keeps two distinct keys.
 */
package com.obmerix.android.models;

import com.obmerix.android.util.ByteUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A search query (type 6) or the files of a peer that match it (type 7).
 */
public class SearchMessage extends JSONMessage {

    public String query;
    public List<FileDescriptor> fileDescriptors;

    /**
     * A query.
     */
    public SearchMessage(String query) {
        super((byte) 6);
        this.query = query;
    }

    /**
     * The response to a query.
     */
    public SearchMessage(String query, List<FileDescriptor> fileDescriptors) {
        super((byte) 7);
        this.query = query;
        this.fileDescriptors = fileDescriptors;
    }

    public SearchMessage(byte[] data) {
        super(data);
    }

    public SearchMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }

    @Override
    public JSONMessage fromJSON(String messageJSON) {
        try {
            JSONObject json = new JSONObject(messageJSON);
            query = json.getString("q");
            if (json.has("files")) {
                JSONArray files = json.getJSONArray("files");
                // fromBytes has already set the header UUID before fromJSON runs. A file with type
                // 2 and id 5 gets the key "<prefix>:2:5".
                String keyPrefix = ByteUtils.byteArrayToSafeString(getUUID());
                fileDescriptors = new ArrayList<FileDescriptor>(files.length());
                for (int i = 0; i < files.length(); i++) {
                    fileDescriptors.add(new FileDescriptor().fromJSON(files.get(i).toString(), keyPrefix));
                }
            }
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        return this;
    }

    @Override
    public String toJSON() {
        try {
            JSONObject json = new JSONObject().put("q", query);
            // A null list leaves out files entirely, while an empty list sends an empty array,
            // which is read back as a response with no matches.
            if (fileDescriptors != null) {
                JSONArray files = new JSONArray();
                for (FileDescriptor fd : fileDescriptors) {
                    files.put(fd.toJSON());
                }
                json.put("files", files);
            }
            return json.toString();
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }
}
