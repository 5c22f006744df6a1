package com.norrevan.yes;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, scheme://host:port/7.html, whose
 * body is one line "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
 * (the song title may hold commas), possibly wrapped in HTML. An unreachable server or a page
 * of another form gives a TrackInfo with status 0 (offline).
 */
public class StreamMetadataTask extends LoadTask<String> {

    public StreamMetadataTask(LoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers send the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            return parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return new TrackInfo(null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * "12,1,30,100,10,128,Artist - Song, Live" gives 12 current, 10 unique, 30 peak and 100 max
     * listeners, status 1, bitrate 128 and the title "Artist - Song, Live".
     */
    static TrackInfo parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length == 7) {
            try {
                TrackInfo info = new TrackInfo(fields[6].trim());
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.status = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                return info;
            } catch (NumberFormatException ignored) {
            }
        }
        return new TrackInfo(null);
    }
}
