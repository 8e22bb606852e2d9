package quavonix.folk.radio.ws;

final class Audio536114$16 implements StreamInfoTask.Listener {
    final Audio536114 this$0;
    final AudioItem val$playingItem;

    Audio536114$16(Audio536114 audio536114, AudioItem audioItem) {
        this.this$0 = audio536114;
        this.val$playingItem = audioItem;
    }

    @Override
    public final void onStatus(String s, int n) {
        // Only status codes -3 and -1 replace the stream status message; every other code leaves
        // it unchanged.
        if (n == -3 || n == -1) {
            this.this$0.streamStatusMessage = s;
        }
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        Audio536114.access$3300(this.this$0, this.val$playingItem, trackData);
    }
}
