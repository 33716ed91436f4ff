package com.sylarel.airconditionersounds;

import com.sylarel.airconditionersounds.CacheItem.CacheStatus;

/**
 * A store of cache items, each kept under the uri it was downloaded from.
 */
public interface CacheStore {
    CacheItem getItem(String key);

    /** The folder where downloads go. */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setItemProgress(String key, int progress);

    void setItemState(String key, int progress, CacheStatus status);

    void setItemStatus(String key, CacheStatus status);

    void setItemPath(String key, String path);

    void setItemDownloaded(String key, boolean downloaded);

    boolean hasItem(String key);

    /** True once the item has a path. */
    boolean isCached(String key);

    CacheStatus getStatus(String key);

    String getPath(String key);

    /** The file name of the item's path. */
    String getItemName(String key);

    /** A path in the cache folder for a file downloaded from the given uri. */
    String generatePath(String uri);
}
