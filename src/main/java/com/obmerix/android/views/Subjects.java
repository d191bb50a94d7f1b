package com.obmerix.android.views;

import android.os.Handler;
import android.os.Looper;

import com.obmerix.android.services.managers.AbstractManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The managers a screen observes: their codes reach the callback on the main thread until the
 * screen unregisters from them all.
 */
final class Subjects {

    private final Handler _handler;
    private final List<AbstractManager<?>> _subjects = new ArrayList<AbstractManager<?>>();

    Subjects(Handler.Callback callback) {
        _handler = new Handler(Looper.getMainLooper(), callback);
    }

    void register(AbstractManager<?> subject) {
        subject.addObserver(_handler);
        _subjects.add(subject);
    }

    void unregisterAll() {
        for (AbstractManager<?> subject : _subjects) {
            subject.removeObserver(_handler);
        }
    }
}
