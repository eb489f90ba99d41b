package com.tordenor.garrysandhusong;

import android.os.Environment;

/**
 * The cache settings. The app has no settings screen, so they are fixed: downloaded files are
 * kept and queued tracks are not downloaded by themselves.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isKeepFiles() {
        return true;
    }

    public static boolean isAutoDownload() {
        return false;
    }
}
