/*
 * Puts the int-keyed IntegerMap interface on a ConcurrentHashMap, boxing each key to Integer.
 * Single-key calls go straight to the concurrent map. values and entrySet copy its current
 * contents into new collections, so callers can iterate them, or remove from the map while
 * iterating, without touching the copy.
 */
package com.obmerix.android.util.algorithms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An IntegerMap that threads may share; values() and entrySet() are snapshots.
 */
public class IntegerHashMap<V> implements IntegerMap<V> {

    private final Map<Integer, V> _map;

    public IntegerHashMap() {
        this(16);
    }

    public IntegerHashMap(int initialCapacity) {
        // ConcurrentHashMap refuses null values, so put with a null value throws
        // NullPointerException.
        _map = new ConcurrentHashMap<Integer, V>(initialCapacity);
    }

    public boolean containsKey(int key) {
        return _map.containsKey(key);
    }

    public V get(int key) {
        return _map.get(key);
    }

    public V put(int key, V value) {
        return _map.put(key, value);
    }

    public V remove(int key) {
        return _map.remove(key);
    }

    public int size() {
        return _map.size();
    }

    public void clear() {
        _map.clear();
    }

    public Collection<V> values() {
        return new ArrayList<V>(_map.values());
    }

    public Set<Entry<V>> entrySet() {
        // LinkedHashSet keeps the order in which the concurrent map's iterator gave the entries;
        // each wrapper is a new anonymous object compared by identity, so none collapse as
        // duplicates.
        Set<Entry<V>> entries = new LinkedHashSet<Entry<V>>();
        for (final Map.Entry<Integer, V> e : _map.entrySet()) {
            entries.add(new Entry<V>() {
                public int getKey() {
                    return e.getKey();
                }

                public V getValue() {
                    return e.getValue();
                }
            });
        }
        return entries;
    }
}
