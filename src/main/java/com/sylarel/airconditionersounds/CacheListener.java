package com.sylarel.airconditionersounds;

import com.sylarel.airconditionersounds.CacheItem.CacheStatus;

/**
 * Told when a cache item's status is set.
 */
public interface CacheListener {
    void onItemStatusChanged(String key, CacheStatus status);
}
