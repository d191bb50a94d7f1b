/*
 * Describes a map keyed by primitive ints, whose Entry gives an int key, so callers such as the
 * expiring table can walk the entries through entrySet.
 */
package com.obmerix.android.util.algorithms;

import java.util.Collection;
import java.util.Set;

/**
 * A map keyed by int.
 */
public interface IntegerMap<V> {

    boolean containsKey(int key);

    V get(int key);

    V put(int key, V value);

    V remove(int key);

    int size();

    void clear();

    Collection<V> values();

    Set<Entry<V>> entrySet();

    interface Entry<V> {

        int getKey();

        V getValue();
    }
}
