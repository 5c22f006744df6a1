package com.norrevan.yes;

/**
 * Receives the result of a {@link LoadTask} on the main thread.
 */
public interface LoadListener {
    void onLoadComplete(TrackInfo trackInfo);

    /**
     * For a load that ends without a result. A {@link LoadTask} never calls it: it always has a
     * result, and a cancelled one reports nothing.
     */
    void onLoadCanceled();
}
