package com.norrevan.yes;

/**
 * One entry of an {@link AudioCacheMap}: the state of a remote track and, once downloaded, its file.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True once the file has been downloaded completely. */
    public boolean cached;
    /** The file's name inside the cache directory; empty when none. */
    public String fileName = "";
    public CacheItemState state = CacheItemState.NONE;
    /** The remembered progress of the track. */
    public int progress;

    /** A fresh item: not cached, no file, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
