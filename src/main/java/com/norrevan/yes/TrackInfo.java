package com.norrevan.yes;

/**
 * What a metadata task found out about a track: its embedded or current song title and, for a
 * live stream, the figures of the stream server's status page (status 0 means offline).
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(null);

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String title;

    public TrackInfo(String title) {
        this.title = (title != null) ? title : "";
    }

    /**
     * @return the one shared instance standing for "no information"; callers compare it by identity
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * @return the title, "" when there is none
     */
    public String getTitle() {
        return title;
    }
}
