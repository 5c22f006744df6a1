package com.norrevan.yes;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the embedded title of an asset track; the descriptor is closed afterwards.
 */
public class AssetMetadataTask extends LoadTask<AssetFileDescriptor> {

    public AssetMetadataTask(LoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            return FileMetadataTask.readTitle(descriptors[0]);
        } finally {
            try {
                descriptors[0].close();
            } catch (IOException ignored) {
            }
        }
    }
}
