/*
 * Holds process-wide state for the app: the constructor publishes the instance and a clipboard
 * container through static fields, and onCreate fixes where a downloaded update installer is
 * stored. The getters fetch each system service on first use and cache it for later calls.
 * isDebuggable reads the debuggable flag from the manifest inside the app's own installed APK.
 */
package com.obmerix.android.activities;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.xmlpull.v1.XmlPullParser;

import com.obmerix.android.core.Log;
import com.obmerix.android.util.Apk;
import com.obmerix.android.util.ClipboardContainer;
import com.obmerix.android.util.FileUtils;

import java.io.File;

/**
 * 
 * ObmeRix's custom Application class.
 * 
 */
public final class ObmeRixApplication extends Application {

    private static final String TAG = "FW.ObmeRixApplication";

    /**
     * Assigned in the constructor, so code such as ObmeRixActivity can reach the application
     * before any activity is created.
     */
    public static ObmeRixApplication INSTANCE;

    public static ClipboardContainer CLIPBOARD;

    private WifiManager _wifiManager;
    private NotificationManager _notificationManager;
    private LocationManager _locationManager;
    private InputMethodManager _inputMethodManager;
    private WindowManager _windowManager;
    private ConnectivityManager _connectivityManager;

    public ObmeRixApplication() {
        INSTANCE = this;
        CLIPBOARD = new ClipboardContainer();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The path is set here, not in the constructor, because getFilesDir needs the application
        // context that Android attaches before onCreate; ObmeRixActivity checks this file before
        // offering an update.
        FileUtils.UPDATE_INSTALLER_PATH = new File(getFilesDir(), "ObmeRix.apk");
    }

    public WifiManager getWifiManager() {
        if (_wifiManager == null) {
            // Each getter fetches its system service on the first call and returns the cached
            // object on later calls.
            this._wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }
        return _wifiManager;
    }

    public NotificationManager getNotificationManager() {
        if (_notificationManager == null) {
            this._notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return _notificationManager;
    }

    public LocationManager getLocationManager() {
        if (_locationManager == null) {
            this._locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        return _locationManager;
    }

    public InputMethodManager getInputMethodManager() {
        if (_inputMethodManager == null) {
            this._inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return _inputMethodManager;
    }

    public WindowManager getWindowManager() {
        if (_windowManager == null) {
            this._windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        return _windowManager;
    }

    public ConnectivityManager getConnectivityManager() {
        if (_connectivityManager == null) {
            this._connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return _connectivityManager;
    }

    public boolean isDebuggable() {
        boolean debuggable = false;

        try {
            PackageManager pm = getPackageManager();
            // Looks up the installed APK of the hard-coded package name to find its path on disk.
            ApplicationInfo appinfo = pm.getApplicationInfo("com.obmerix.android", PackageManager.GET_META_DATA);
            Apk apk = new Apk(getWindowManager(), appinfo.sourceDir);
            XmlResourceParser xmlParser = apk.getAndroidManifest();

            try {
                boolean applicationTagFound = false;
                // Pulls parser events until the first application start tag or the end of the
                // document; if the document ends first, the result stays false.
                while (!applicationTagFound) {
                    int eventType = xmlParser.next();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (xmlParser.getName().equals("application")) {
                                applicationTagFound = true;
                                // A missing android:debuggable attribute counts as false.
                                debuggable = xmlParser.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "debuggable", false);
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            applicationTagFound = true;
                            break;
                    }
                }
            } finally {
                // The parser is closed even when reading fails.
                xmlParser.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to retrieve android:debuggable attribute", e);
            // Any failure, from the package lookup to parsing, is logged and reported as not
            // debuggable.
            debuggable = false;
        }

        return debuggable;
    }
}
