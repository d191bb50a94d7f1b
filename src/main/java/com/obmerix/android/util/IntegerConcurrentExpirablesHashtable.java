/*
 * Keeps int-keyed values that lapse a fixed time after their latest put, on top of a concurrent
 * IntegerHashMap. Each put wraps the value in an Expirable stamped with the current time plus the
 * timeout. get, containsKey, values and size skip wrappers whose stamp has passed, but those stale
 * wrappers stay in the map until purgeOld removes them and hands their values to the callback in
 * one list. With autoPurge set, put runs purgeOld before storing, so expiry notices arrive without
 * a separate purge schedule.
 */
package com.obmerix.android.util;

import com.obmerix.android.util.algorithms.IntegerHashMap;
import com.obmerix.android.util.algorithms.IntegerMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A table keyed by int whose elements expire a given time after they were last put. An expired
 * element is neither contained nor returned; purgeOld() removes the expired ones and hands them to
 * the callback. With autoPurge, every put purges first.
 */
public class IntegerConcurrentExpirablesHashtable<T> {

    private final long _timeout;
    private final boolean _autoPurge;
    private final IntegerHashMap<Expirable<T>> _map = new IntegerHashMap<Expirable<T>>();
    private OnPurgeOldCallback<T> _callback;

    public IntegerConcurrentExpirablesHashtable(long timeout, boolean autoPurge) {
        _timeout = timeout;
        _autoPurge = autoPurge;
    }

    public void setOnPurgeOldCallback(OnPurgeOldCallback<T> callback) {
        _callback = callback;
    }

    public boolean containsKey(int key) {
        return get(key) != null;
    }

    public T get(int key) {
        Expirable<T> e = _map.get(key);
        // An element counts as gone from the millisecond its stamp is reached: put at 1000 with a
        // timeout of 500, it is returned at 1499 and null at 1500, though its wrapper is still
        // held.
        return e == null || e.isExpired() ? null : e.value;
    }

    public void put(int key, T value) {
        if (_autoPurge) {
            purgeOld();
        }
        // Putting an existing key replaces its wrapper, so the timeout restarts from now.
        _map.put(key, new Expirable<T>(value, System.currentTimeMillis() + _timeout));
    }

    public T remove(int key) {
        // Unlike get, this returns the value even when it has already expired.
        Expirable<T> e = _map.remove(key);
        return e == null ? null : e.value;
    }

    /**
     * The elements not expired yet.
     */
    public Collection<T> values() {
        List<T> values = new ArrayList<T>();
        for (Expirable<T> e : _map.values()) {
            if (!e.isExpired()) {
                values.add(e.value);
            }
        }
        return values;
    }

    public int size() {
        // Counts by building the filtered list, so it costs a full pass and leaves out expired
        // entries still in the map.
        return values().size();
    }

    public void clear() {
        _map.clear();
    }

    public void purgeOld() {
        List<T> expired = new ArrayList<T>();
        // entrySet is a copy, so removing from the map inside this loop does not disturb the
        // iteration.
        for (IntegerMap.Entry<Expirable<T>> entry : _map.entrySet()) {
            // An element is reported only when this remove found it, so two purges running at once
            // do not both report the same element.
            if (entry.getValue().isExpired() && _map.remove(entry.getKey()) != null) {
                expired.add(entry.getValue().value);
            }
        }
        // The callback runs on the purging thread after the loop, and not at all when nothing
        // expired or no callback is set.
        if (expired.size() > 0 && _callback != null) {
            _callback.onExpired(expired);
        }
    }

    public interface OnPurgeOldCallback<T> {

        void onExpired(List<T> expiredElements);
    }

    private static final class Expirable<T> {

        final T value;
        final long expiresAt;

        Expirable(T value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        boolean isExpired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }
}
