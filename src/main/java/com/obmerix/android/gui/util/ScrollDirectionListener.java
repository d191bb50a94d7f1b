/*
 * Callback interface with one method for each vertical scroll direction.
 */
package com.obmerix.android.gui.util;

public interface ScrollDirectionListener {

    void onScrollUp();

    void onScrollDown();
}
