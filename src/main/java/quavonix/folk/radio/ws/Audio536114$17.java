package quavonix.folk.radio.ws;

final class Audio536114$17 implements TrackInfoListener {
    final Audio536114 this$0;
    final AudioItem val$playingItem;

    Audio536114$17(Audio536114 audio536114, AudioItem audioItem) {
        this.this$0 = audio536114;
        this.val$playingItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio536114.access$5400(this.this$0);
        this.this$0.infoItemTitle = this.val$playingItem.title;
        // A null track info still opens dialog 2. Artist, title and album are blanked so values
        // from an earlier track do not show.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoTitle = trackInfo.title;
            this.this$0.infoAlbum = trackInfo.album;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoTitle = "";
            this.this$0.infoAlbum = "";
        }
        // The comment is cleared on both paths.
        this.this$0.infoComment = "";
        this.this$0.infoItemDetails = this.val$playingItem.details;
        Audio536114.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        Audio536114.access$5600(this.this$0);
        this.this$0.showDialog(2);
    }
}
