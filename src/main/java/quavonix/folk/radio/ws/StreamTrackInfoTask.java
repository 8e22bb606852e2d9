/*
 * doInBackground sets the url as the retriever's source, reads the four tags with readTags and
 * always releases the retriever. A null or empty url, or a RuntimeException, gives null, which
 * deliver turns into onTrackInfoError on the main thread.
 */
package quavonix.folk.radio.ws;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a remote file or stream, given its url.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, String[]> {
    private static final String TAG = "StreamTrackInfoTask";

    private final TrackInfoTask.Callback callback;

    public StreamTrackInfoTask(TrackInfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String url = params != null && params.length > 0 ? params[0] : null;
        if (url == null || url.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends no extra request headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read the tags of " + url, e);
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(this.callback, tags);
    }
}
