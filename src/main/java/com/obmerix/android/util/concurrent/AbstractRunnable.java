package com.obmerix.android.util.concurrent;

/**
 * A Runnable with a name, for logs and thread dumps.
 */
public abstract class AbstractRunnable implements Runnable {

    private final String _name;

    public AbstractRunnable(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
