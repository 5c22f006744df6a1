package com.norrevan.yes;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Arrays;

/**
 * One track of a playlist: an asset name, a file path or a remote uri, with its descriptive texts.
 */
public class AudioItem implements Parcelable {
    /**
     * Kind of track; the names are the entries of R.array.Audio398967_track_types.
     */
    public enum AudioItemType {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri, title, description, album, artist, year;
    public AudioItemType type = AudioItemType.AUDIO;

    AudioItem() {
    }

    /**
     * @return an item with no uri, standing in for "no track"
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * @return true for an http or https uri
     */
    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * @return true for an asset name: neither remote nor a file path
     */
    public boolean isAsset() {
        return uri != null && !isRemote() && !uri.startsWith("/") && !uri.regionMatches(true, 0, "file:", 0, 5);
    }

    /**
     * @return true when the track can be downloaded into the audio cache
     */
    public boolean isCacheable() {
        return isRemote();
    }

    /**
     * @return the asset's name inside the playlist folder ("" or null is the assets root)
     */
    public String getAssetPath(String folder) {
        return (folder == null || folder.isEmpty()) ? uri : folder + "/" + uri;
    }

    /**
     * @return the file of the downloaded copy in the app's audio cache (audio_cache.dat), or null
     * when the cache holds none or its file is gone
     */
    public String getCachedPath() {
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        String path = (cache != null && cache.isCached(uri)) ? cache.getFilePath(uri) : null;
        return (path != null && new File(path).exists()) ? path : null;
    }

    /**
     * Brings the ways of writing one track to one form: trimmed, without a "file://" prefix and
     * with %-escapes decoded. "file:///sdcard/a%20b.mp3 " gives "/sdcard/a b.mp3".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String s = uri.trim();
        if (s.regionMatches(true, 0, "file://", 0, 7)) {
            s = s.substring(7);
        }
        return Uri.decode(s);
    }

    /**
     * @return true when both items are present and their normalized uris are equal ignoring case
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{uri, title, description, album, artist, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            item.type = typeName == null ? null : AudioItemType.valueOf(typeName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the fields of a new item.
     */
    public static class AudioItemBuilder {
        public String uri, title, description;
        public AudioItemType type = AudioItemType.AUDIO;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
