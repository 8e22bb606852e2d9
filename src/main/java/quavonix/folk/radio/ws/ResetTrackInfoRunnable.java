package quavonix.folk.radio.ws;

/**
 * Same flow as ShowTrackInfoCallback, but without track details: only the item's title and
 * description are filled in.
 */
final class ResetTrackInfoRunnable implements Runnable {
    final Audio536113 activity;
    final AudioItem item;

    ResetTrackInfoRunnable(Audio536113 audio536113, AudioItem audioItem) {
        this.activity = audio536113;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.prepareTrackInfo();
        // Unlike ShowTrackInfoCallback, refreshTrackInfoState runs here before showingTrackInfo
        // becomes true.
        this.activity.refreshTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
