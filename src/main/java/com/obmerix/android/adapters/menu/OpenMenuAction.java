package com.obmerix.android.adapters.menu;

import android.content.Context;

import com.obmerix.android.R;
import com.obmerix.android.util.ObmeRixUtils;

/**
 * Opens the file with the app the device has for its type.
 */
public class OpenMenuAction extends MenuActionBase {

    private final String _path;
    private final String _mime;

    public OpenMenuAction(Context context, String title, String path, String mime) {
        super(context, R.string.open);
        _path = path;
        _mime = mime;
    }

    @Override
    public void onClick() {
        ObmeRixUtils.openFile(_path, _mime);
    }
}
