/*
 * Passes a ShoutcastInfoTask's results to an Audio536114 screen. A missing or bad status page
 * stores the stream url in lastBadHtml, and each result, empty ones included, is shown with the
 * item fixed at construction.
 */
package quavonix.folk.radio.ws;

final class StreamLoadListener implements ShoutcastInfoTask.Callback {
    final Audio536114 activity;
    final AudioItem playingItem;

    StreamLoadListener(Audio536114 audio536114, AudioItem audioItem) {
        this.activity = audio536114;
        this.playingItem = audioItem;
    }

    @Override
    public final void onStatusChanged(String url, int status) {
        // Only the statuses without a usable status page record the url as the last bad one;
        // every other status leaves it unchanged.
        if (status == ShoutcastInfoTask.STATUS_BAD_PAGE || status == ShoutcastInfoTask.STATUS_NO_PAGE) {
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastMetadata trackData) {
        this.activity.showTrackInfo(this.playingItem, trackData);
    }
}
