package com.obmerix.android.models;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks a peer for one page of its file listing of a single file type.
 */
public class BrowseRequestMessage extends BrowseMessage {
    
    private byte _fileType;
    private int _offset;
    private int _pageSize;

    public BrowseRequestMessage(byte[] data) {
        super(data);
    }

    public BrowseRequestMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }

    /**
     * Creates a browse request message to get the specified page
     * @param fileType - type of content to browse e.g. GlobalVariables.FILE_TYPE_AUDIO
     * @param offset - offset index in the file listing to use as a starting point e.g. 100
     * @param pageSize - max number of items to get in this page e.g. 10
     */
    public BrowseRequestMessage(byte fileType, int offset, int pageSize) {
        // Type 3 marks a browse request, matching the check in BrowseMessage.
        super((byte) 3);
        setFileType(fileType);
        setOffset(offset);
        setPageSize(pageSize);
    }

    @Override
    public JSONMessage fromJSON(String messageJSON) {
        // Get JSON Object out of message
        try {
            final JSONObject jsonObj = new JSONObject(messageJSON);
            // The wire keys are "ft", "of" and "ps"; toJSON must write the same names. A missing
            // key throws JSONException, rethrown unchecked.
            setFileType((byte) jsonObj.getInt("ft"));
            setOffset(jsonObj.getInt("of"));
            setPageSize(jsonObj.getInt("ps"));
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
            // The byte file type is stored as a JSON number.
            jsonObj.put("ft", _fileType);
            jsonObj.put("of", _offset);
            jsonObj.put("ps", _pageSize);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        return jsonObj.toString();
    }

    public void setFileType(byte fileType) {
        _fileType = fileType;
    }

    public byte getFileType() {
        return _fileType;
    }

    public void setOffset(int offset) {
        _offset = offset;
    }

    public int getOffset() {
        return _offset;
    }

    public void setPageSize(int pageSize) {
        _pageSize = pageSize;
    }

    public int getPageSize() {
        return _pageSize;
    }
}
