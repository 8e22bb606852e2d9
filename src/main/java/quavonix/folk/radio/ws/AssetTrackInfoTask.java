/*
 * doInBackground points a MediaMetadataRetriever at the descriptor's byte range and hands it to
 * the inherited readTags. onPostExecute then passes the result to the callback through the
 * inherited deliver; the result is null when there is no descriptor or reading fails.
 */
package quavonix.folk.radio.ws;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The descriptor is closed when the task has read it.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private static final String TAG = "AssetTrackInfoTask";

    private final TrackInfoTask.Callback callback;

    public AssetTrackInfoTask(TrackInfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params != null && params.length > 0 ? params[0] : null;
        if (fd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can cover a slice of a
            // larger file rather than a whole file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read the asset's tags", e);
            return null;
        } finally {
            // This runs on success and failure alike, so the retriever and the descriptor are
            // released even when readTags throws.
            release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(this.callback, tags);
    }
}
