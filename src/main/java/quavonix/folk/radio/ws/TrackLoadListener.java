package quavonix.folk.radio.ws;

/**
 * Forwards stream-info results for one item to the activity.
 */
final class TrackLoadListener implements ShoutcastInfoTask.Callback {
    final Audio536113 activity;
    final AudioItem item;

    TrackLoadListener(Audio536113 audio536113, AudioItem audioItem) {
        this.activity = audio536113;
        this.item = audioItem;
    }

    @Override
    public final void onStatusChanged(String url, int status) {
        // Only the statuses without a usable status page keep the url on the activity, so it is
        // not queried again. Other statuses are ignored.
        if (status == ShoutcastInfoTask.STATUS_BAD_PAGE || status == ShoutcastInfoTask.STATUS_NO_PAGE) {
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastMetadata metadata) {
        this.activity.showShoutcastInfo(this.item, metadata);
    }
}
