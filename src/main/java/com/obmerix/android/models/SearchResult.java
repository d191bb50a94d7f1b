package com.obmerix.android.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One file found by a search, with each peer that has it: the descriptor at an index is the one
 * the source at the same index sent.
 */
public class SearchResult {

    public final List<FileDescriptor> fileDescriptors = new ArrayList<FileDescriptor>();
    public final List<PeerListItem> sources = new ArrayList<PeerListItem>();
}
