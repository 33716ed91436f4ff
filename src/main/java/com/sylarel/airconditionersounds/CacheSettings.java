package com.sylarel.airconditionersounds;

/**
 * The app's cache settings. The shipped app caches sounds and allows downloads.
 */
public final class CacheSettings {

    private static final boolean ENABLED = true;
    private static final boolean DOWNLOAD_ALLOWED = true;

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static boolean isDownloadAllowed() {
        return DOWNLOAD_ALLOWED;
    }
}
