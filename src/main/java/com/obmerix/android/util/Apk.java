/*
 * Opens a package file at a given path with an AssetManager of its own, so that its binary
 * manifest can be parsed.
 */
package com.obmerix.android.util;

import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.view.WindowManager;

/**
 * An installed package file, read through an AssetManager of its own.
 */
public class Apk {

    private final AssetManager _assets;

    public Apk(WindowManager windowManager, String path) throws Exception {
        // The constructor and addAssetPath are reached through reflection because they are not
        // public SDK members. Any failure is thrown from this constructor.
        _assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(_assets, path);
    }

    public XmlResourceParser getAndroidManifest() throws Exception {
        return _assets.openXmlResourceParser("AndroidManifest.xml");
    }
}
