package quavonix.folk.radio.ws;

final class StreamLoadListener implements ShoutcastInfoTask.Callback {
    final Audio536114 this$0;
    final AudioItem val$playingItem;

    StreamLoadListener(Audio536114 audio536114, AudioItem audioItem) {
        this.this$0 = audio536114;
        this.val$playingItem = audioItem;
    }

    @Override
    public final void onStatusChanged(String s, int n) {
        // Only status codes -3 and -1 (no usable status page) record the url as the last bad one;
        // every other code leaves it unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastMetadata trackData) {
        this.this$0.showTrackInfo(this.val$playingItem, trackData);
    }
}
