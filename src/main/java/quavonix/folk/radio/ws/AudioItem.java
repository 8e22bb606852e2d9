/*
 * Holds the fields of one track and carries it between components as a Parcelable. Source
 * classifies the track, and the is* methods decide from url and source whether it can be played,
 * downloaded or read from assets. Two items count as the same track by source, url and title only.
 */
package quavonix.folk.radio.ws;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a playlist file to expand, a remote file or a bundled
 * asset (its url is then a path relative to the playlist's folder).
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named in the playlist's track-types array.
     */
    public enum Source {
        LIVE, PLAYLIST, FILE, ASSET;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * "live", "playlist", "file" or "asset"; anything else is a remote file.
         */
        static Source fromType(String type) {
            // Names match ignoring case, so "Live" gives LIVE; a null or unknown type matches
            // nothing and falls through to FILE.
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return FILE;
        }
    }

    /**
     * A shared placeholder with a null url, so it is never playable and never downloadable.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, Source.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem none() {
        return NONE;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null against a non-null item does not, whichever
        // side it is on.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isPlayable() {
        return this.url != null && this.url.length() > 0;
    }

    public boolean isDownloadable() {
        // Only remote files qualify: streams, playlists and assets are never downloaded, nor is an
        // item with an empty url.
        return this.isPlayable() && this.source == Source.FILE;
    }

    public boolean isAsset() {
        return this.source == Source.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // Artist, album, year and description are ignored, so two items that differ only there are
        // the same track.
        return other != null && this.source == other.source && equal(this.url, other.url)
                && equal(this.title, other.title);
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.url);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.source.name());
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so url, title and description are read in the
            // order they were written; valueOf restores the source from its name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
