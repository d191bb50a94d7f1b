/*
 * Stores ints in a concurrent set built with Collections.newSetFromMap, so add, contains and
 * remove may come from several threads; add and remove report whether the set changed.
 */
package com.obmerix.android.util.algorithms;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of ints that threads may share.
 */
public class IntegerHashSet {

    private final Set<Integer> _set = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    public boolean add(int value) {
        return _set.add(value);
    }

    public boolean contains(int value) {
        return _set.contains(value);
    }

    public boolean remove(int value) {
        return _set.remove(value);
    }
}
