package com.obmerix.android.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shared file as peers see it. Two descriptors are equal when they show the same file: same
 * type, title and size, whoever shares it.
 */
public class FileDescriptor {

    public int id;
    public byte fileType;
    public String title = "";
    public String artist = "";
    public long fileSize;
    public String mime;
    /**
     * The local path, for this device's own files; peers are not told it.
     */
    public String path;
    /**
     * Tells the file of one peer from the others': the sharer's UUID, the type and the id.
     */
    public String key;

    public String uiFileSize;
    public String uiTitle;
    public String uiExtra;

    public FileDescriptor fromJSON(String json, String keyPrefix) {
        try {
            JSONObject obj = new JSONObject(json);
            id = obj.getInt("id");
            fileType = (byte) obj.getInt("ft");
            title = obj.getString("t");
            artist = obj.optString("a", "");
            fileSize = obj.getLong("s");
            mime = obj.optString("m", null);
            key = keyPrefix + ":" + fileType + ":" + id;
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        return this;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("id", id).put("ft", fileType).put("t", title).put("a", artist).put("s", fileSize).put("m", mime);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FileDescriptor)) {
            return false;
        }
        FileDescriptor other = (FileDescriptor) obj;
        return fileType == other.fileType && fileSize == other.fileSize && title.equals(other.title);
    }

    @Override
    public int hashCode() {
        return title.hashCode() * 31 + (int) fileSize + fileType;
    }
}
