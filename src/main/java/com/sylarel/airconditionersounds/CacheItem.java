package com.sylarel.airconditionersounds;

/**
 * The cache's entry for one uri.
 */
public class CacheItem {

    /**
     * The states of a cache item; receivers read the name back with valueOf.
     */
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    String path = "";
    int progress;

    /**
     * A new entry with no status, path or progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
