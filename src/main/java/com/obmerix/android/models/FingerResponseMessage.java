/*
 * Finger reply of type 2 reporting how many files a peer shares in each of six categories. The
 * counts are set through the constructor or the setters and travel under the JSON keys numAudio,
 * numVideo, numPicture, numDocument, numApplication and numRingtone. toJSON writes these keys and
 * fromJSON reads them back by name, so their order does not matter, but their spelling must agree
 * in both methods.
 */
package com.obmerix.android.models;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerResponseMessage extends FingerMessage {

    private int _numSharedAudioFiles;
    private int _numSharedVideoFiles;
    private int _numSharedPictureFiles;
    private int _numSharedDocumentFiles;
    private int _numSharedApplicationFiles;
    private int _numSharedRingtoneFiles;

    public FingerResponseMessage(byte[] data) {
        super(data);
    }

    public FingerResponseMessage(InetAddress origin, byte[] data) {
        super(origin, data);
    }

    /**
     * Constructor - Creates finger response message (using type GlobalConstants.MESSAGE_TYPE_FINGER_RESPONSE)
     * @param numSharedAudioFiles Number of files shared in Audio category
     * @param numSharedVideoFiles Number of files shared in Video category
     * @param numSharedPictureFiles Number of files shared in Picture category
     * @param numSharedDocumentFiles Number of files shared in Document category
     * @param numSharedApplicationFiles Number of files shared in Application category
     * @param numSharedRingtoneFiles Number of files shared in Ringtone category
     */
    public FingerResponseMessage(int numSharedAudioFiles, int numSharedVideoFiles, int numSharedPictureFiles, int numSharedDocumentFiles, int numSharedApplicationFiles, int numSharedRingtoneFiles) {
        super((byte) 2);

        // Each argument is assigned to its own field by name, so the order of these lines has no
        // effect.
        this._numSharedAudioFiles = numSharedAudioFiles;
        this._numSharedPictureFiles = numSharedPictureFiles;
        this._numSharedVideoFiles = numSharedVideoFiles;
        this._numSharedDocumentFiles = numSharedDocumentFiles;
        this._numSharedApplicationFiles = numSharedApplicationFiles;
        this._numSharedRingtoneFiles = numSharedRingtoneFiles;
    }

    @Override
    public JSONMessage fromJSON(String messageJSON) {
        // Get JSON Object out of message
        try {
            final JSONObject jsonObj = new JSONObject(messageJSON);
            // Keys are read one at a time, so a missing or non-numeric key throws after the
            // earlier counts have already been overwritten; for example, without numDocument the
            // audio, video and picture counts are updated and the other three keep their old
            // values.
            setNumSharedAudioFiles(jsonObj.getInt("numAudio"));
            setNumSharedVideoFiles(jsonObj.getInt("numVideo"));
            setNumSharedPictureFiles(jsonObj.getInt("numPicture"));
            setNumSharedDocumentFiles(jsonObj.getInt("numDocument"));
            setNumSharedApplicationFiles(jsonObj.getInt("numApplication"));
            setNumSharedRingtoneFiles(jsonObj.getInt("numRingtone"));
        } catch (JSONException ex) {
            // The JSONException is rethrown unchecked, so callers do not have to declare it.
            throw new RuntimeException(ex);
        }

        return this;
    }

    @Override
    public String toJSON() {
        JSONObject jsonObj;
        try {
            // All six counts are written every time, zeros included, so every key that fromJSON
            // requires is present.
            jsonObj = new JSONObject();
            jsonObj.put("numAudio", _numSharedAudioFiles);
            jsonObj.put("numVideo", _numSharedVideoFiles);
            jsonObj.put("numDocument", _numSharedDocumentFiles);
            jsonObj.put("numRingtone", _numSharedRingtoneFiles);
            jsonObj.put("numApplication", _numSharedApplicationFiles);
            jsonObj.put("numPicture", _numSharedPictureFiles);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        return jsonObj.toString();
    }

    /**
     * Setters store any int, negatives included, without a range check.
     */
    public void setNumSharedAudioFiles(int numSharedAudioFiles) {
        this._numSharedAudioFiles = numSharedAudioFiles;
    }

    public int getNumSharedAudioFiles() {
        return this._numSharedAudioFiles;
    }

    public void setNumSharedVideoFiles(int numSharedVideoFiles) {
        this._numSharedVideoFiles = numSharedVideoFiles;
    }

    public int getNumSharedVideoFiles() {
        return this._numSharedVideoFiles;
    }

    public void setNumSharedPictureFiles(int numSharedPictureFiles) {
        this._numSharedPictureFiles = numSharedPictureFiles;
    }

    public int getNumSharedPictureFiles() {
        return this._numSharedPictureFiles;
    }

    public void setNumSharedDocumentFiles(int _numSharedDocumentFiles) {
        this._numSharedDocumentFiles = _numSharedDocumentFiles;
    }

    public int getNumSharedDocumentFiles() {
        return _numSharedDocumentFiles;
    }

    public void setNumSharedApplicationFiles(int _numSharedApplicationFiles) {
        this._numSharedApplicationFiles = _numSharedApplicationFiles;
    }

    public int getNumSharedApplicationFiles() {
        return _numSharedApplicationFiles;
    }

    public void setNumSharedRingtoneFiles(int _numSharedRingtoneFiles) {
        this._numSharedRingtoneFiles = _numSharedRingtoneFiles;
    }

    public int getNumSharedRingtoneFiles() {
        return _numSharedRingtoneFiles;
    }
}
