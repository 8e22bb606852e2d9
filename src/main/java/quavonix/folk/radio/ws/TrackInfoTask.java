/*
 * Subclasses do their work in doInBackground and report in onPostExecute. The static helpers serve
 * the tag tasks: readTags fills a four-entry array from a prepared retriever, release frees the
 * retriever, and deliver passes that array, or null on failure, to the Callback.
 */
package quavonix.folk.radio.ws;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's information. Results are delivered on the main thread in
 * onPostExecute; a cancelled task delivers nothing.
 *
 * @param <Params> what the task is executed with (an asset's descriptor or a url)
 * @param <Result> what the background work hands to the main thread
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a file or stream.
     */
    public interface Callback {
        /**
         * The tags read; each is null when the source has no such tag.
         */
        void onTrackInfo(String title, String album, String artist, String year);

        /**
         * The source could not be read.
         */
        void onTrackInfoError();
    }

    /**
     * Reads title, album, artist and year (in that order) from a retriever whose data source
     * has been set.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The entry order is a contract with deliver, which reads indexes 0 to 3 as title, album,
        // artist and year.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any failure while freeing is swallowed, so it cannot replace the result already
            // read.
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // Nothing more to free.
        }
    }

    /**
     * Hands tags from readTags to the callback, or reports an error when there are none.
     */
    static void deliver(Callback callback, String[] tags) {
        if (callback == null) {
            return;
        }
        // A null array means the read failed, so the callback hears onTrackInfoError and never
        // gets onTrackInfo with nulls.
        if (tags == null) {
            callback.onTrackInfoError();
        } else {
            callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
