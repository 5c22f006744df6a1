package com.norrevan.yes;

import android.content.Context;
import android.webkit.URLUtil;

import com.norrevan.yes.CacheItem.CacheItemState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by source URI. Downloaded files live in one directory,
 * set by {@link AudioCacheService#onCreate}; entries keep only the file's name inside it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fileName, String fullPath, boolean deleted);
    }

    /** A shared map that is never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The directory that holds the downloaded files. */
    static String directory = "";

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** The entry of key, or an empty item when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The entry of key, created when absent. */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem previous = items.putIfAbsent(key, item = CacheItem.empty());
            if (previous != null) {
                item = previous;
            }
        }
        return item;
    }

    public CacheItemState getState(String key) {
        return getItem(key).state;
    }

    /** Sets the state; a change is told to the status listener. */
    public void setState(String key, CacheItemState state) {
        CacheItem item = edit(key);
        if (item.state != state) {
            item.state = state;
            notifyStatus(key, item);
        }
    }

    private void notifyStatus(String key, CacheItem item) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    public void setProgress(String key, int progress) {
        edit(key).progress = progress;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    /** Marks the file of key as downloaded or not; a change is told to the status listener too. */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = edit(key);
        if (item.cached != downloaded) {
            item.cached = downloaded;
            notifyStatus(key, item);
        }
    }

    /** The full path of the file of key, "" when it has none. */
    public String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** Stores the file of key; only its name is kept, as it lies in the cache directory. */
    public void setPath(String key, String path) {
        edit(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory for the file of uri: the name guessed from the URI, prefixed with
     * the URI's hash so that equal names from different sources do not clash.
     */
    public String generatePath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Adds the entries of other. On a shared key the other's entry wins, unless only this map's entry
     * is downloaded: a download is never lost to a newer state.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem own = items.get(entry.getKey());
            if (own == null || !own.cached || entry.getValue().cached) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the entries to the app-private file name, through a temporary file that replaces it once
     * complete.
     */
    void save(Context context, String name) throws IOException {
        File temp = File.createTempFile(name, ".tmp", context.getFilesDir());
        try {
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                out.writeInt(snapshot.size());
                for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.fileName);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            }
            if (!temp.renameTo(context.getFileStreamPath(name))) {
                throw new IOException("Unable to write " + name);
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * Reads a map that {@link #save} wrote to the app-private file name.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = CacheItem.empty();
                String key = in.readUTF();
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.state = CacheItemState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
