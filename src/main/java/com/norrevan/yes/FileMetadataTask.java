package com.norrevan.yes;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded title of a track given by a file path, a "file://" uri or a remote uri.
 */
public class FileMetadataTask extends LoadTask<String> {

    public FileMetadataTask(LoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return readTitle(uris[0]);
    }

    /**
     * @param source an AssetFileDescriptor, or a path or uri string
     * @return a TrackInfo holding the embedded title, or TrackInfo.empty() when the source has
     * none or cannot be read (the screen then shows only the item's own title and description)
     */
    static TrackInfo readTitle(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } else if (URLUtil.isNetworkUrl((String) source)) {
                retriever.setDataSource((String) source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(AudioItem.normalizeUri((String) source));
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return TextUtils.isEmpty(title) ? TrackInfo.empty() : new TrackInfo(title);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
