/*
 * Two threads share the service. onStartCommand, on the main thread, numbers every incoming intent
 * from one AtomicLong and records CANCEL numbers per uri in a concurrent map. onHandleIntent, on
 * the worker thread, turns each request into a Request, checks it and runs download. download
 * streams the response into the partial file in 16 KiB reads, checks for cancellation before each
 * read and again before the rename, and throttles progress broadcasts. The partial file and
 * connection are cleaned up on every exit except success.
 */
package quavonix.folk.radio.ws;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local
 * "quavonix.folk.radio.ws.FileDownloader.broadcast.*" broadcasts, each with AUDIO_CACHE_FILENAME
 * and FROM_URI: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 *
 * The data goes to TO_PATH + ".part" and is renamed to TO_PATH once complete, so TO_PATH never
 * holds a partial file. An existing file at TO_PATH is overwritten (AudioCacheService decides
 * whether to download at all).
 *
 * The CANCEL action (with FROM_URI) is handled on the main thread in onStartCommand: it cancels
 * every download of that uri requested before it, whether still queued or running.
 */
public class FileDownloader extends IntentService
{
    /**
     * A CANCEL also reaches onHandleIntent but is ignored there; its work is done in
     * onStartCommand.
     */
    public static final String ACTION_CANCEL = "quavonix.folk.radio.ws.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "quavonix.folk.radio.ws.FileDownloader.broadcast.";
    private static final String EXTRA = "quavonix.folk.radio.ws.extra.";
    // stamped on each request in onStartCommand: the order in which requests arrived
    private static final String EXTRA_SEQUENCE = "quavonix.folk.radio.ws.FileDownloader.SEQUENCE";

    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Progress goes out at most every 250 ms or 64 KiB, whichever comes first, so with full 16 KiB
     * reads the byte limit fires at least every fourth read.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;
    private static final long PROGRESS_INTERVAL_BYTES = 64 * 1024;
    /**
     * Connect and read timeouts are 15 and 30 seconds; a stalled transfer ends as an ERROR named
     * after the timeout exception.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    // uri -> sequence number of its latest CANCEL; downloads requested before it are cancelled
    private final ConcurrentHashMap<String, Long> cancelled = new ConcurrentHashMap<String, Long>();
    /**
     * Starts at 0, so the first intent gets 1; a Request whose intent has no stamp reads 0.
     */
    private final AtomicLong sequence = new AtomicLong();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // Every intent, CANCEL included, takes the next number, so a CANCEL numbered 5 cancels
            // requests 1 to 4 for its uri but not request 6 sent after it.
            long number = sequence.incrementAndGet();
            if (ACTION_CANCEL.equals(intent.getAction())) {
                String uri = intent.getStringExtra(EXTRA + "FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Only the latest CANCEL per uri is kept; overwriting is enough, because a
                    // higher number covers every earlier request.
                    cancelled.put(uri, number);
                }
            }
            else {
                // The number travels inside the intent, so it is still known when the worker
                // thread reaches the request.
                intent.putExtra(EXTRA_SEQUENCE, number);
            }
        }
        // queued even for CANCEL, so that IntentService stops itself after the last request
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // CANCEL intents were already applied in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        Request request = new Request(intent);
        // A missing uri or path fails with ERROR before any DOWNLOADING is sent.
        if (request.fromUri == null || request.fromUri.length() == 0) {
            broadcastError(request, "No URI to download");
            return;
        }
        if (request.toPath == null || request.toPath.length() == 0) {
            broadcastError(request, "No path to download " + request.fromUri + " to");
            return;
        }
        // A request cancelled while still queued never opens a connection.
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED");
            return;
        }
        download(request);
    }

    // the extras of one download request
    private static final class Request
    {
        final String fromUri;
        final String toPath;
        final String acceptHeader;
        final ArrayList<String> unacceptableMimeTypes;
        final boolean autoplay;
        final PendingIntent autoplayIntent;
        final String audioCacheFileName;
        final long timestamp;
        final long sequence;

        Request(Intent intent)
        {
            fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            toPath = intent.getStringExtra(EXTRA + "TO_PATH");
            acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
            autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            // A missing cache file name becomes "", so every broadcast carries a non-null name.
            audioCacheFileName = (fileName != null) ? fileName : "";
            // TIMESTAMP is only passed through to DOWNLOADED.
            timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
            sequence = intent.getLongExtra(EXTRA_SEQUENCE, 0);
        }
    }

    private boolean isCancelled(Request request)
    {
        Long cancelledAt = cancelled.get(request.fromUri);
        // Strictly greater: a cancel counts only for requests numbered before it, so a cancel at 5
        // and a request at 3 give true.
        return cancelledAt != null && cancelledAt > request.sequence;
    }

    private void download(Request request)
    {
        File target = new File(request.toPath);
        File partial = new File(request.toPath + ".part");
        HttpURLConnection http = null;
        InputStream in = null;
        OutputStream out = null;
        boolean done = false;
        // DOWNLOADING goes out before any work, so a later failure always follows it with ERROR.
        broadcastDownloading(request);
        try {
            File parent = target.getAbsoluteFile().getParentFile();
            // mkdirs can fail because the folder appeared in the meantime, so isDirectory is asked
            // again before giving up.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Cannot create " + parent.getPath());
            }
            URLConnection connection = new URL(request.fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (request.acceptHeader != null && request.acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", request.acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);
                // getResponseCode sends the request; the finally block disconnects whatever the
                // outcome.
                int code = http.getResponseCode();
                // Any status outside 200 to 299 becomes an ERROR such as "HTTP 404 Not Found:
                // uri"; the return still passes through finally.
                if (code < 200 || code > 299) {
                    String message = http.getResponseMessage();
                    broadcastError(request, "HTTP " + code
                        + ((message != null && message.length() > 0) ? " " + message : "")
                        + ": " + request.fromUri);
                    return;
                }
            }
            // Types are compared without parameters and in lower case on both sides, so "
            // Audio/MPEG " in the list matches a header "audio/mpeg; charset=x". With no content
            // type the check is skipped.
            String mimeType = mimeType(connection.getContentType());
            if (mimeType.length() > 0 && request.unacceptableMimeTypes != null) {
                for (String unacceptable : request.unacceptableMimeTypes) {
                    if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US))) {
                        broadcastError(request, "Unacceptable content type " + mimeType + ": " + request.fromUri);
                        return;
                    }
                }
            }
            // An unknown length (-1) becomes 0, which turns off the truncation check and leaves
            // total 0 in PROGRESS until the final report.
            long total = connection.getContentLengthLong();
            if (total < 0) {
                total = 0; // unknown
            }
            in = connection.getInputStream();
            // FileOutputStream replaces any partial file left by an earlier attempt.
            out = new FileOutputStream(partial);
            byte[] buffer = new byte[BUFFER_SIZE];
            long soFar = 0;
            long lastTime = SystemClock.elapsedRealtime();
            long lastBytes = 0;
            while (true) {
                // Checked before every read, so a CANCEL stops the transfer within one buffer; the
                // stream is closed before the partial file is deleted.
                if (isCancelled(request)) {
                    closeQuietly(out);
                    out = null;
                    partial.delete();
                    broadcast(request, "CANCELLED");
                    return;
                }
                int count = in.read(buffer);
                if (count < 0) {
                    break;
                }
                out.write(buffer, 0, count);
                soFar += count;
                long now = SystemClock.elapsedRealtime();
                // With fast 16 KiB reads, reports come at 64, 128 and 192 KiB; on a slow link they
                // come every 250 ms instead.
                if (now - lastTime >= PROGRESS_INTERVAL_MS || soFar - lastBytes >= PROGRESS_INTERVAL_BYTES) {
                    broadcastProgress(request, soFar, total);
                    lastTime = now;
                    lastBytes = soFar;
                }
            }
            out.close();
            out = null;
            // A body shorter than the announced length, such as 900000 of 1000000 bytes, is a
            // failure, and the partial file is removed in finally.
            if (total > 0 && soFar < total) {
                throw new IOException("Download ended after " + soFar + " of " + total + " bytes");
            }
            // The last PROGRESS reports a complete download; with an unknown length, soFar stands
            // in as the total.
            broadcastProgress(request, soFar, (total > 0) ? total : soFar);
            // A CANCEL that arrived during the last read still wins over the rename.
            if (isCancelled(request)) {
                partial.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            if (!partial.renameTo(target)) {
                // some file systems refuse to rename over an existing file
                target.delete();
                if (!partial.renameTo(target)) {
                    throw new IOException("Cannot rename " + partial.getPath() + " to " + target.getPath());
                }
            }
            // Set only after the rename, so the finally block deletes the partial file on every
            // other path.
            done = true;
            broadcastDownloaded(request);
        }
        catch (Exception e) {
            // The error text is the exception's simple class name, then its message when there is
            // one, then the uri in parentheses.
            String message = e.getMessage();
            broadcastError(request, e.getClass().getSimpleName()
                + ((message != null) ? ": " + message : "") + " (" + request.fromUri + ")");
        }
        finally {
            closeQuietly(out);
            closeQuietly(in);
            if (http != null) {
                http.disconnect();
            }
            // After an error or a cancel the partial file is removed; after a rename it no longer
            // exists.
            if (!done) {
                partial.delete();
            }
        }
    }

    // "text/html; charset=utf-8" gives "text/html"; null gives ""
    private static String mimeType(String contentType)
    {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }

    /**
     * Close failures are ignored, so cleanup never replaces the outcome already broadcast.
     */
    private static void closeQuietly(java.io.Closeable closeable)
    {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
            }
        }
    }

    // a broadcast with the extras every reply carries
    private Intent newBroadcast(Request request, String name)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.audioCacheFileName);
        intent.putExtra(EXTRA + "FROM_URI", request.fromUri);
        return intent;
    }

    private void broadcast(Request request, String name)
    {
        broadcastManager.sendBroadcast(newBroadcast(request, name));
    }

    private void broadcastDownloading(Request request)
    {
        Intent intent = newBroadcast(request, "DOWNLOADING");
        // DOWNLOADING and PROGRESS also carry TO_PATH; ERROR and CANCELLED carry only the common
        // extras.
        intent.putExtra(EXTRA + "TO_PATH", request.toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(Request request, long soFar, long total)
    {
        Intent intent = newBroadcast(request, "PROGRESS");
        intent.putExtra(EXTRA + "TO_PATH", request.toPath);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", soFar);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(Request request)
    {
        Intent intent = newBroadcast(request, "DOWNLOADED");
        intent.putExtra(EXTRA + "TO_PATH", request.toPath);
        // DOWNLOADED echoes the request's AUTOPLAY, AUTOPLAY_INTENT and TIMESTAMP for the
        // listener.
        intent.putExtra(EXTRA + "AUTOPLAY", request.autoplay);
        if (request.autoplayIntent != null) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", request.autoplayIntent);
        }
        intent.putExtra(EXTRA + "TIMESTAMP", request.timestamp);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Request request, String message)
    {
        Intent intent = newBroadcast(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
