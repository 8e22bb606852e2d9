package quavonix.folk.radio.ws;

/**
 * Fills the activity's track-info fields for one item and shows dialog 2.
 */
final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Audio536113 activity;
    final AudioItem item;

    ShowTrackInfoCallback(Audio536113 audio536113, AudioItem audioItem) {
        this.activity = audio536113;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.prepareTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values left from an earlier item are not
        // shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields are assigned before the views are updated and the dialog is shown.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoState();
        this.activity.showDialog(2);
    }
}
