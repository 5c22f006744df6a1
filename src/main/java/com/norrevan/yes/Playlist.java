package com.norrevan.yes;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio tracks with a current track, a play order and repeat and shuffle modes.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistSource {AUTOMATIC, MANUAL}

    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    /**
     * Number of times a screen has begun syncing its playlist into the audio service.
     */
    static int syncCount;

    public String name, id, title;
    /**
     * Asset folder the asset tracks are read from; "" is the assets root.
     */
    public String folder = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Play order used in SHUFFLE mode: a permutation of the item indices.
     */
    public List<Integer> order = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String fallback, category, options;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist read by a successful {@link PlaylistStore#load}.
     */
    public Playlist(PlaylistStore store, Context ctx) {
        Playlist p = store.playlist;
        name = p.name;
        id = p.id;
        title = p.title;
        folder = p.folder;
        source = p.source;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        timestamp = p.timestamp;
        status = p.status;
        items = p.items;
        order = p.order;
        fallback = p.fallback;
        category = p.category;
        options = p.options;
        currentIndex = p.currentIndex;
    }

    /**
     * Marks the start of a sync of a screen's playlist into the audio service.
     */
    public static void beginSync() {
        syncCount++;
    }

    /**
     * @return true when the app ships its playlist as expandable: it is then loaded from its saved
     * file, rebuilt from the track resources and saved again
     */
    public static boolean isExpandable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < getCount();
    }

    /**
     * @return the item at index i, or null when i is not valid
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    /**
     * @return the current index, or -1 when there is no current track
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex && isValidIndex(i);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return true when other is present with the same id and name
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    /**
     * Renews the play order: a random permutation of all indices, followed in SHUFFLE mode only.
     */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0, n = getCount(); i < n; i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        order = newOrder;
    }

    /**
     * @return true when the play order is followed: SHUFFLE mode with an order covering every item
     */
    private boolean usesOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE && order.size() == getCount();
    }

    /**
     * @return the item index at a position of the play order
     */
    private int indexAt(int position) {
        return usesOrder() ? order.get(position) : position;
    }

    /**
     * Moves to the next track of the play order. ALL_TRACKS wraps after the last; so does
     * ONE_TRACK for a MANUAL advance, while at a TRACK_ENDED it stays on the same track. With no
     * current track the first in order becomes current.
     *
     * @return false, leaving the current index, when there is no next track
     */
    public boolean next(AdvanceReason reason) {
        return step(reason, 1);
    }

    /**
     * Moves to the previous track of the play order, like {@link #next} backwards; with no
     * current track the last in order becomes current.
     */
    public boolean previous() {
        return step(AdvanceReason.MANUAL, -1);
    }

    private boolean step(AdvanceReason reason, int direction) {
        int n = getCount();
        if (n == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(direction > 0 ? 0 : n - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
            return true;
        }
        int position = (usesOrder() ? order.indexOf(currentIndex) : currentIndex) + direction;
        if (position < 0 || position >= n) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = (position + n) % n;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Reads and writes a playlist as JSON text in an app-private file.
     */
    public static class PlaylistStore {
        public enum StoreState {LOADING, SAVING, SAVED, FAILED, CANCELLED}

        /**
         * Set from other threads to CANCELLED to stop a load.
         */
        public volatile StoreState state;
        /**
         * Time of the save, set by write and restored by load.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * A store to load into.
         */
        public PlaylistStore() {
        }

        /**
         * A store that saves the given playlist.
         */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the app-private file fileName. Afterwards the state is SAVED (the store matches
         * the file), or CANCELLED if a cancel arrived while reading.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when it cannot be read or holds no playlist
         */
        public void load(Context ctx, String fileName) throws IOException {
            state = StoreState.LOADING;
            InputStream in = null;
            try {
                in = ctx.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                p.name = text(json, "name");
                p.id = text(json, "id");
                p.title = text(json, "title");
                p.folder = text(json, "folder");
                p.source = value(PlaylistSource.class, text(json, "source"));
                p.shuffleMode = value(ShuffleMode.class, text(json, "shuffleMode"));
                p.repeatMode = value(RepeatMode.class, text(json, "repeatMode"));
                p.status = value(PlaylistStatus.class, text(json, "status"));
                p.fallback = text(json, "fallback");
                p.category = text(json, "category");
                p.options = text(json, "options");
                p.timestamp = json.getLong("timestamp");
                p.currentIndex = json.getInt("current");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = text(o, "uri");
                    item.title = text(o, "title");
                    item.description = text(o, "description");
                    item.album = text(o, "album");
                    item.artist = text(o, "artist");
                    item.year = text(o, "year");
                    item.type = value(AudioItem.AudioItemType.class, text(o, "type"));
                    p.items.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++) {
                    p.order.add(order.getInt(i));
                }
                playlist = p;
                timestamp = p.timestamp;
                if (!isCancelled()) {
                    state = StoreState.SAVED;
                }
            } catch (IOException | JSONException | RuntimeException e) {
                state = StoreState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON text, stamped with the current time as its save time.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            Playlist p = playlist;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type));
                }
                JSONObject json = new JSONObject().put("name", p.name).put("id", p.id).put("title", p.title)
                        .put("folder", p.folder).put("source", p.source).put("shuffleMode", p.shuffleMode)
                        .put("repeatMode", p.repeatMode).put("status", p.status).put("fallback", p.fallback)
                        .put("category", p.category).put("options", p.options).put("timestamp", timestamp)
                        .put("current", p.currentIndex).put("items", items).put("order", new JSONArray(p.order));
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * @return the string stored under key, or null when it is absent (null values are not stored)
         */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E value(Class<E> type, String name) {
            return name == null ? null : Enum.valueOf(type, name);
        }
    }

    /**
     * Collects the fields and tracks of a new playlist.
     */
    public static class PlaylistBuilder {
        public enum BuilderState {PENDING, BUILDING, LOADING, LOADED, CANCELLED}

        public String name, id, title, fallback, category, options;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items = new ArrayList<>();
        public long timestamp;
        /**
         * Set from other threads to CANCELLED (through cancel) to stop adding tracks.
         */
        public volatile BuilderState state = BuilderState.PENDING;

        /**
         * A builder whose fields the caller fills in.
         */
        public PlaylistBuilder(Context ctx) {
        }

        /**
         * A builder for the playlist with this id and title, which is also its name.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
            name = title;
        }

        /**
         * Appends one track per entry of files, in array order; entry i of each array describes
         * track i, and each type is the name of an {@link AudioItem.AudioItemType}. Stops early
         * when cancelled; otherwise stamps the time and ends LOADED.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = BuilderState.BUILDING;
            if (items == null) {
                items = new ArrayList<>();
            }
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                itemBuilder.uri = files[i];
                itemBuilder.title = titles[i];
                itemBuilder.description = descriptions[i];
                itemBuilder.type = AudioItem.AudioItemType.valueOf(types[i]);
                items.add(itemBuilder.build());
            }
            timestamp = System.currentTimeMillis();
            if (!isCancelled()) {
                state = BuilderState.LOADED;
            }
            return this;
        }

        /**
         * @return the playlist; its title falls back to the name, with a random play order
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.name = name;
            p.id = id;
            p.title = title != null ? title : name;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.timestamp = timestamp;
            p.fallback = fallback;
            p.category = category;
            p.options = options;
            if (items != null) {
                p.items.addAll(items);
            }
            p.shuffle();
            return p;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }
}
