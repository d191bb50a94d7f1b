package com.obmerix.android.util;

import java.io.File;

/**
 * Files the program keeps in the app's files folder. Set by ObmeRixApplication once the
 * application has its context.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Where the update check saves the newer installer.
     */
    public static File UPDATE_INSTALLER_PATH;
}
