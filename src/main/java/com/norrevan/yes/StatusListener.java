/*
 * Callback for a cache entry's new state, keyed by the entry's key.
 */
package com.norrevan.yes;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemState state);
}
