/*
 * A stand-in for the radio stations. The app's stations are Shoutcast servers that cannot be had
 * here, so this small local server plays their part: it serves files from a folder (songs,
 * .pls/.m3u playlists naming its own streams), two endless live streams, and a Shoutcast v1
 * status page (/7.html) computed from its own state. JDK only; it also runs on its own:
 *
 *     java stubs/station/quavonix/folk/radio/ws/station/StationServer.java [port] [folder]
 *
 * (defaults 8000 and stubs/station/www).
 */
package quavonix.folk.radio.ws.station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves:
 * <ul>
 * <li>{@code /7.html}: {@code <html><body>current,status,peak,max,unique,bitrate,songtitle</body></html>}
 * (current = stream clients connected now, status 1 while started, peak = most at once, max = the
 * configured limit, unique = distinct client addresses seen, bitrate and song title as set);</li>
 * <li>{@code /stream}, {@code /stream2}: endless audio/mpeg looping the first and second file of
 * the folder's songs/, with icy-name and icy-br headers; HTTP 503 beyond maxListeners;</li>
 * <li>any file under the folder, typed by extension; in .pls and .m3u files {@code ${host}} becomes
 * the request's Host header;</li>
 * <li>anything else: 404.</li>
 * </ul>
 */
public class StationServer {
    private final File folder;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    private int maxListeners = 32;
    private int bitrate = 48;
    private String songTitle = "Stand-in Folk Band - Ballad";
    private volatile int throttle;

    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    public StationServer(int port, File folder) {
        this.requestedPort = port;
        this.folder = folder.getAbsoluteFile();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/station/www");
        StationServer station = new StationServer(port, folder);
        station.start();
        System.out.println("Station stand-in serving " + folder + " at http://localhost:" + station.port() + "/");
    }

    public synchronized void start() throws IOException {
        if (this.server != null) {
            return;
        }
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "station");
            thread.setDaemon(true);
            return thread;
        });
        this.server = HttpServer.create(new InetSocketAddress(this.requestedPort), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(this.executor);
        this.running = true;
        this.server.start();
    }

    public synchronized void stop() {
        this.running = false;
        if (this.server != null) {
            this.server.stop(0);
            this.executor.shutdownNow();
            this.server = null;
        }
    }

    /** The port listened on (the one chosen by the system when 0 was asked for). */
    public synchronized int port() {
        return this.server != null ? this.server.getAddress().getPort() : this.requestedPort;
    }

    public synchronized void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    public synchronized void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public synchronized void setSongTitle(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** Bytes per second for every answer body; 0 sends files at full speed and streams at the bitrate. */
    public void setThrottle(int bytesPerSecond) {
        this.throttle = Math.max(0, bytesPerSecond);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            if (!head && !"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                sendText(exchange, 405, "text/plain", "Method not allowed", false);
            } else if ("/7.html".equals(path)) {
                sendText(exchange, 200, "text/html", statusPage(), head);
            } else if ("/stream".equals(path) || "/stream2".equals(path)) {
                stream(exchange, "/stream".equals(path) ? 0 : 1, head);
            } else {
                serveFile(exchange, path, head);
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private synchronized String statusPage() {
        return "<html><body>" + this.currentListeners + "," + (this.running ? 1 : 0) + "," + this.peakListeners
                + "," + this.maxListeners + "," + this.listenerAddresses.size() + "," + this.bitrate + ","
                + this.songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</body></html>";
    }

    private void stream(HttpExchange exchange, int index, boolean head) throws IOException {
        File[] songs = new File(this.folder, "songs").listFiles(File::isFile);
        if (songs == null || songs.length == 0) {
            sendText(exchange, 404, "text/plain", "No songs", head);
            return;
        }
        Arrays.sort(songs);
        byte[] song = Files.readAllBytes(songs[index % songs.length].toPath());
        int kbps;
        boolean listening = false;
        synchronized (this) {
            kbps = this.bitrate;
            if (!head && this.currentListeners < this.maxListeners) {
                listening = true;
                this.currentListeners++;
                this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
                this.listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            }
        }
        if (!head && !listening) {
            sendText(exchange, 503, "text/plain", "Server full", false);
            return;
        }
        try {
            // The request's Icy-MetaData header is ignored, so no icy-metaint header is sent and
            // song titles never appear inside the stream, whereas a Shoutcast server asked with
            // Icy-MetaData: 1 interleaves title metadata blocks every icy-metaint bytes.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", index == 0 ? "Stand-in station" : "Stand-in station 2");
            exchange.getResponseHeaders().set("icy-br", Integer.toString(kbps));
            exchange.getResponseHeaders().set("icy-pub", "0");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            // The answer starts with an ordinary HTTP status line, while a Shoutcast v1 server
            // starts its stream answer with an ICY 200 OK line.
            exchange.sendResponseHeaders(200, head ? -1 : 0);
            OutputStream out = exchange.getResponseBody();
            // Each connection replays its song from the first byte and loops it on its own, paced
            // by the bitrate or the throttle, unlike a Shoutcast station, which relays one live
            // source so that all listeners hear the same moment.
            while (listening && this.running) {
                int rate = this.throttle > 0 ? this.throttle : Math.max(1, kbps * 1000 / 8);
                send(out, song, song.length, rate);
            }
        } finally {
            if (listening) {
                synchronized (this) {
                    this.currentListeners--;
                }
            }
        }
    }

    private void serveFile(HttpExchange exchange, String path, boolean head) throws IOException {
        File file = new File(this.folder, path).getCanonicalFile();
        if (!file.isFile() || !file.toPath().startsWith(this.folder.getCanonicalFile().toPath())) {
            sendText(exchange, 404, "text/plain", "Not found", head);
            return;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        String type = contentType(name);
        if (name.endsWith(".pls") || name.endsWith(".m3u")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("${host}", host != null ? host : "localhost:" + port());
            sendText(exchange, 200, type, text, head);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        long length = file.length();
        exchange.sendResponseHeaders(200, head ? -1 : (length == 0 ? -1 : length));
        if (head || length == 0) {
            return;
        }
        OutputStream out = exchange.getResponseBody();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                send(out, buffer, n, this.throttle);
            }
        }
        out.flush();
    }

    /** Writes data at bytesPerSecond (0: at once), in slices of about a tenth of a second. */
    private void send(OutputStream out, byte[] data, int length, int bytesPerSecond) throws IOException {
        if (bytesPerSecond <= 0) {
            out.write(data, 0, length);
            return;
        }
        int slice = Math.max(1, bytesPerSecond / 10);
        for (int offset = 0; offset < length; offset += slice) {
            int n = Math.min(slice, length - offset);
            out.write(data, offset, n);
            out.flush();
            try {
                Thread.sleep(Math.max(1, n * 1000L / bytesPerSecond));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Station stopped", e);
            }
            if (!this.running) {
                throw new IOException("Station stopped");
            }
        }
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text, boolean head)
            throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
