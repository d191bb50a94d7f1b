/*
 * Reports a fling as a sideways swipe on the given view when the start and end points are more
 * than 100 pixels apart horizontally, and farther apart horizontally than vertically.
 */
package com.obmerix.android.views;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipe(view) for a fling that goes more sideways than up or down.
 */
public abstract class SidewaysSwipeTouchListener extends GestureDetector.SimpleOnGestureListener {

    private static final int MIN_DISTANCE = 100;

    private final View _view;

    public SidewaysSwipeTouchListener(View view) {
        _view = view;
    }

    public abstract void onSwipe(View view);

    @Override
    public boolean onDown(MotionEvent e) {
        // GestureDetector reports a later onFling only if onDown returns true.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) {
            return false;
        }
        float dx = Math.abs(e2.getX() - e1.getX());
        // For example, dx 150 with dy 40 calls onSwipe, while dx 150 with dy 200 does not.
        if (dx > MIN_DISTANCE && dx > Math.abs(e2.getY() - e1.getY())) {
            onSwipe(_view);
            return true;
        }
        return false;
    }
}
