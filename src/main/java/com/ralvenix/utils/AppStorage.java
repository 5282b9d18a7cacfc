/*
 * Exposes, as process-wide constants set at class load, a fixed folder path under the external
 * storage root and the names of the camera and microphone permissions.
 */
package com.ralvenix.utils;

import android.os.Environment;

import java.io.File;

public final class AppStorage {
    public static final AppStorage INSTANCE = new AppStorage();
    private static final String storageDirectory;

    private AppStorage() {
    }

    static {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        // Only the path is computed here; no folder is created.
        storageDirectory = externalStorageDirectory.getAbsolutePath() + File.separator + "com.example.app";
    }

    public final String getStorageDirectory() {
        return storageDirectory;
    }

    private static final String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    public final String[] getPermissions() {
        return permissions;
    }
}
