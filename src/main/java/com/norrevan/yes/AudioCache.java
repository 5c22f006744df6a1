package com.norrevan.yes;

/**
 * The audio cache as a session sees it; implemented by {@link AudioCacheService}.
 */
public interface AudioCache {
    CacheItem getItem(String key);
}
