/*
 * Plain holder pairing a file byte range, given by offset and size, with its hash bytes.
 */
package com.obmerix.android.models;

public class FileSegmentHash {
    
    public long offset;
    public long size;
    public byte[] hash;
}
