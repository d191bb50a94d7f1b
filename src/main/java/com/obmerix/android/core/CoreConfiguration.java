/*
 * Reads and writes the app's settings in the SharedPreferences file "obmerix.prefs". Each getter
 * falls back to the default in _defaults for its key. Each setter writes one key and commits it
 * straight away.
 */
package com.obmerix.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmerix.android.activities.ObmeRixApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's settings, kept in SharedPreferences; a setting never set has its default here.
 * Every address and port the program uses is one of them.
 */
public class CoreConfiguration {

    private final SharedPreferences _preferences;
    /**
     * Key to default value. Each value's type decides which getter fits it: String for getString,
     * Integer for getInt, Boolean for getBoolean.
     */
    private final Map<String, Object> _defaults = new HashMap<String, Object>();

    public CoreConfiguration() {
        // Uses the application instance as the context.
        this(ObmeRixApplication.INSTANCE);
    }

    public CoreConfiguration(Context context) {
        _preferences = context.getSharedPreferences("obmerix.prefs", Context.MODE_PRIVATE);
        // Uses the app's external files folder when there is one, otherwise its internal files
        // folder. The default shared and save folders sit under that folder.
        File files = context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir();

        _defaults.put("obmerix.prefs.core.uuid", "");
        _defaults.put("obmerix.prefs.core.nickname", "");
        _defaults.put("obmerix.prefs.firstInstallObmeRixVersion", "");
        _defaults.put("obmerix.prefs.core.sharedFolder", new File(files, "Shared").getAbsolutePath());
        _defaults.put("obmerix.prefs.core.saveFolder", new File(files, "Downloads").getAbsolutePath());
        _defaults.put("obmerix.prefs.network.address", "127.0.0.1");
        _defaults.put("obmerix.prefs.network.port", 7001);
        _defaults.put("obmerix.prefs.network.externalPort", 7001);
        _defaults.put("obmerix.prefs.network.discoveryAddress", "127.0.0.1");
        _defaults.put("obmerix.prefs.network.discoveryPorts", "7001");
        _defaults.put("obmerix.prefs.network.altamira", true);
        _defaults.put("obmerix.prefs.network.altamiraAddress", "127.0.0.1");
        _defaults.put("obmerix.prefs.network.altamiraPort", 7000);
        _defaults.put("obmerix.pref.network.maxConcurrentUploads", 3);
        _defaults.put("obmerix.prefs.update.url", "http://127.0.0.1:7080/update");
        _defaults.put("obmerix.prefs.gui.tosAccepted", false);
        _defaults.put("obmerix.prefs.gui.initialSettingsOffered", false);
    }

    public String getString(String key) {
        // A key with no default yields null when unset. Calling this on a key whose default is not
        // a String throws ClassCastException at the cast.
        return _preferences.getString(key, (String) _defaults.get(key));
    }

    public int getInt(String key) {
        Integer value = (Integer) _defaults.get(key);
        // A key with no default yields 0 when unset, e.g. any key missing from _defaults.
        return _preferences.getInt(key, value == null ? 0 : value);
    }

    public boolean getBoolean(String key) {
        Boolean value = (Boolean) _defaults.get(key);
        // A key with no default yields false when unset.
        return _preferences.getBoolean(key, value != null && value);
    }

    public void setString(String key, String value) {
        // commit writes the change before returning, so a following getter sees the new value.
        _preferences.edit().putString(key, value).commit();
    }

    public void setInt(String key, int value) {
        _preferences.edit().putInt(key, value).commit();
    }

    public void setBoolean(String key, boolean value) {
        _preferences.edit().putBoolean(key, value).commit();
    }
}
