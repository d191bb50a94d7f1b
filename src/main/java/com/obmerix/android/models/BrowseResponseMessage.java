package com.obmerix.android.models;

import com.obmerix.android.util.ByteUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Browse Response Message carries one page of the file listing of a peer.
 */
public class BrowseResponseMessage extends BrowseMessage {
    public List<FileDescriptor> fileDescriptors;
    public int pageSize;
    public int offset;
    public byte fileType;

    /**
     * Constructor - Creates browse response message (using type GlobalConstants.MESSAGE_TYPE_BROWSE_RESPONSE)
     * @param fileType Type of the files in this page
     * @param offset Offset index of this page in the file listing
     * @param pageSize Requested number of items in this page
     * @param filesList Files in this page
     */
    public BrowseResponseMessage(byte fileType, int offset, int pageSize, List<FileDescriptor> filesList) {
        // Type 4 marks a browse response.
        super((byte) 4);
        this.fileType = fileType;
        this.offset = offset;
        this.pageSize = pageSize;
        this.fileDescriptors = filesList;
    }

    public BrowseResponseMessage(byte[] data) {
        super(data);
    }

    public BrowseResponseMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }

    @Override
    public BrowseResponseMessage fromJSON(String messageJSON) {
        // Get JSON Object out of message
        try {
            final JSONObject jsonObj = new JSONObject(messageJSON);
            // Keys match BrowseRequestMessage: "ft", "of", "ps", plus the "files" array.
            this.fileType = (byte) jsonObj.getInt("ft");
            this.offset = jsonObj.getInt("of");
            this.pageSize = jsonObj.getInt("ps");
            
            JSONArray jsonFiles = jsonObj.getJSONArray("files");
            
            int fileCount = jsonFiles.length();
            this.fileDescriptors = new ArrayList<FileDescriptor>(fileCount);
            // Every descriptor in the page gets a key prefix built from this message's UUID, so
            // the UUID must already be set before fromJSON runs.
            String keyPrefix = ByteUtils.byteArrayToSafeString(this.getUUID());
            for (int i = 0; i < fileCount; i++) {
                // Each array element is turned back into text and parsed on its own.
                FileDescriptor rfd = new FileDescriptor().fromJSON(jsonFiles.get(i).toString(),keyPrefix);
                fileDescriptors.add(rfd);
            }
            
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }

        return this;
    }

    @Override
    public String toJSON() {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("ft", this.fileType);
            jsonObj.put("of", this.offset);
            // "ps" carries the number of files actually sent, not the requested page size; a
            // request for 10 that yields 7 files sends 7.
            jsonObj.put("ps", this.fileDescriptors.size());
            
            JSONArray files = new JSONArray();
            
            for(int i = 0, size = this.fileDescriptors.size(); i < size; i++) {
                files.put(this.fileDescriptors.get(i).toJSON());
            }
            
            jsonObj.put("files",files);
            
            
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        return jsonObj.toString();
    }
}
