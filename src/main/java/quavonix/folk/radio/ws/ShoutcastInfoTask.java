/*
 * doInBackground resolves 7.html against the stream url and fetches it with timeouts and the
 * USER_AGENT header. It reads a bounded page in the charset the Content-Type names and parses it
 * with ShoutcastMetadata.parse. On failure it stores a code in status and returns null. For a run
 * that is not cancelled and has a callback, onPostExecute then calls onStatusChanged, and it calls
 * onShoutcastInfo exactly once in every case. streamUrl and status are written on the worker
 * thread and read on the main thread, an order AsyncTask provides.
 */
package quavonix.folk.radio.ws;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Looks up a live stream's Shoutcast v1 status page ("7.html" beside the stream url, so
 * http://h:8000/stream gives http://h:8000/7.html). Results arrive on the main thread; a cancelled
 * task delivers nothing.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {
    private static final String TAG = "ShoutcastInfoTask";

    /** The url gave no page: the connection failed or the answer was not 2xx. */
    public static final int STATUS_NO_PAGE = -1;
    /** The url gave a page that is not a status page. */
    public static final int STATUS_BAD_PAGE = -3;

    static final int TIMEOUT_MILLIS = 5000;
    /** A status page is short; reading stops here (a server may answer with its stream instead). */
    static final int MAX_PAGE_BYTES = 8192;
    /** Shoutcast v1 serves the status page to browsers only. */
    static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    public interface Callback {
        /**
         * The stream url gave no usable status page: status is STATUS_NO_PAGE or STATUS_BAD_PAGE.
         * Called before onShoutcastInfo(ShoutcastMetadata.empty()).
         */
        void onStatusChanged(String url, int status);

        /**
         * The metadata read, or ShoutcastMetadata.empty() when there is none.
         */
        void onShoutcastInfo(ShoutcastMetadata metadata);
    }

    private final Callback callback;
    private String streamUrl;
    private int status;

    public ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        // Missing params leave streamUrl null; new URL(null) then throws MalformedURLException,
        // which is reported as STATUS_NO_PAGE.
        this.streamUrl = params != null && params.length > 0 ? params[0] : null;
        HttpURLConnection connection = null;
        try {
            URL statusUrl = new URL(new URL(this.streamUrl), "7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                this.status = STATUS_NO_PAGE;
                return null;
            }
            String page = read(connection);
            ShoutcastMetadata metadata = ShoutcastMetadata.parse(page);
            if (metadata == null) {
                this.status = STATUS_BAD_PAGE;
            }
            return metadata;
        } catch (IOException | RuntimeException e) {
            // Reached on timeouts and refusals, and for a url whose connection is not an
            // HttpURLConnection, which fails the cast above.
            Log.w(TAG, "No status page for " + this.streamUrl + ": " + e);
            this.status = STATUS_NO_PAGE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        Charset charset = Charset.forName("UTF-8");
        String type = connection.getContentType();
        // For text/html; charset="ISO-8859-1"; x the quotes are dropped and the text before the
        // next semicolon, ISO-8859-1, is used.
        int at = type != null ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
        if (at >= 0) {
            try {
                charset = Charset.forName(type.substring(at + 8).replace("\"", "").split(";")[0].trim());
            } catch (RuntimeException ignored) {
                // Unknown charset: keep UTF-8.
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[1024];
            int n;
            // The size is checked before each read, so up to 1023 bytes past the limit may be
            // kept: at 8191 bytes, one more 1024-byte read ends at 9215. A multi-byte character
            // cut at the end decodes to a replacement character.
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), charset);
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // AsyncTask skips this for a cancelled task; a null callback drops the result.
        if (this.callback == null) {
            return;
        }
        if (metadata == null) {
            this.callback.onStatusChanged(this.streamUrl, this.status);
            metadata = ShoutcastMetadata.empty();
        }
        this.callback.onShoutcastInfo(metadata);
    }
}
