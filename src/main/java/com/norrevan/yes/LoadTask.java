package com.norrevan.yes;

import android.os.AsyncTask;

/**
 * Loads a {@link TrackInfo} in the background and hands it to the listener on the main thread.
 * A cancelled task reports nothing: the user who cancelled it waits for no dialog, and a screen
 * being destroyed can show none.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    protected final LoadListener listener;

    protected LoadTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onLoadComplete(trackInfo);
    }
}
