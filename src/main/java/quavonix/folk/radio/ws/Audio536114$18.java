package quavonix.folk.radio.ws;

final class Audio536114$18 implements Runnable {
    final Audio536114 this$0;
    final AudioItem val$playingItem;

    Audio536114$18(Audio536114 audio536114, AudioItem audioItem) {
        this.this$0 = audio536114;
        this.val$playingItem = audioItem;
    }

    @Override
    public final void run() {
        // Opens dialog 2 with only the item's own title and details, and every track field
        // blanked.
        this.this$0.removeDialog(3);
        Audio536114.access$5400(this.this$0);
        Audio536114.access$5600(this.this$0);
        this.this$0.infoItemTitle = this.val$playingItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoTitle = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoItemDetails = this.val$playingItem.details;
        Audio536114.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
