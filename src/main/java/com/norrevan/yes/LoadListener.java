package com.norrevan.yes;

/**
 * Receives the result of a {@link LoadTask} on the main thread.
 */
public interface LoadListener {
    void onLoadComplete(TrackInfo trackInfo);

    void onLoadCanceled();
}
