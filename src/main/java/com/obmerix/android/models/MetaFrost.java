package com.obmerix.android.models;

import java.util.List;

/**
 * A file's descriptor with the MD5 of each of its segments and of the whole file.
 */
public class MetaFrost {

    public FileDescriptor fileDescriptor;
    public List<FileSegmentHash> hashedSegments;
    public byte[] entireFileHash;
}
