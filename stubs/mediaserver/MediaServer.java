/*
 * Stand-in for the app's remote media hosts, which can't be reached here: a remote audio host that serves
 * track files over HTTP, and a Shoutcast-style live stream server with its /7.html status page.
 *
 * Start from the repository root:  java stubs/mediaserver/MediaServer.java [port]   (default 8765, 127.0.0.1)
 * Tracks are read from stubs/mediaserver/tracks (or ./tracks when started inside stubs/mediaserver).
 *
 *   GET /tracks/<name>  the file, with Content-Type by extension and Content-Length; 404 when absent
 *   GET /stream         endless WAV stream (open-length header, then the first track's PCM data looped in
 *                       real time) until the listener disconnects; 503 when MAX_LISTENERS are connected
 *   GET /7.html         currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class MediaServer {
    /** Listener capacity of the stream (the server's "maxlisteners" setting). */
    static final int MAX_LISTENERS = 32;
    /** Size of a canonical PCM WAV header (RIFF + fmt + data chunk headers). */
    static final int WAV_HEADER = 44;

    final Path tracks;
    final String songTitle;
    final byte[] streamHeader, streamData;
    final int byteRate;
    final Map<String, Integer> listenersByAddress = new ConcurrentHashMap<>();
    int currentListeners, peakListeners;

    MediaServer(Path tracks) throws IOException {
        this.tracks = tracks;
        Path song;
        try (Stream<Path> files = Files.list(tracks)) {
            song = files.filter(p -> p.toString().endsWith(".wav")).sorted().findFirst()
                    .orElseThrow(() -> new IOException("no .wav track in " + tracks));
        }
        byte[] wav = Files.readAllBytes(song);
        songTitle = song.getFileName().toString();
        streamHeader = Arrays.copyOf(wav, WAV_HEADER);
        streamData = Arrays.copyOfRange(wav, WAV_HEADER, wav.length);
        ByteBuffer header = ByteBuffer.wrap(streamHeader).order(ByteOrder.LITTLE_ENDIAN);
        byteRate = header.getInt(28);
        header.putInt(4, -1).putInt(40, -1); // open length: RIFF and data sizes 0xFFFFFFFF
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path tracks = Paths.get("stubs/mediaserver/tracks");
        MediaServer media = new MediaServer(Files.isDirectory(tracks) ? tracks : Paths.get("tracks"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tracks/", media::serveTrack);
        server.createContext("/stream", media::serveStream);
        server.createContext("/7.html", media::serveStatus);
        server.setExecutor(Executors.newCachedThreadPool()); // a stream holds its thread while connected
        server.start();
        System.out.println("MediaServer on http://127.0.0.1:" + port + "/ streaming " + media.songTitle);
    }

    void serveTrack(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/tracks/".length());
        Path file = tracks.resolve(name).normalize();
        if (!file.startsWith(tracks) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found\n");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(name));
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            default: return "application/octet-stream";
        }
    }

    void serveStream(HttpExchange ex) throws IOException {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "server full\n");
                return;
            }
            peakListeners = Math.max(peakListeners, ++currentListeners);
            listenersByAddress.merge(address, 1, Integer::sum);
        }
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("icy-name", songTitle);
        ex.sendResponseHeaders(200, 0); // chunked, no length
        int chunk = Math.max(1, byteRate / 10), pos = 0; // a tenth of a second per write, in real time
        try (OutputStream out = ex.getResponseBody()) {
            out.write(streamHeader);
            while (true) {
                for (int left = chunk; left > 0; ) {
                    int n = Math.min(left, streamData.length - pos);
                    out.write(streamData, pos, n);
                    pos = (pos + n) % streamData.length;
                    left -= n;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException disconnected) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
                listenersByAddress.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
            ex.close();
        }
    }

    void serveStatus(HttpExchange ex) throws IOException {
        String line;
        synchronized (this) {
            int status = streamData.length > 0 ? 1 : 0;
            line = currentListeners + "," + status + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenersByAddress.size() + "," + byteRate * 8 / 1000 + "," + songTitle;
        }
        send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
