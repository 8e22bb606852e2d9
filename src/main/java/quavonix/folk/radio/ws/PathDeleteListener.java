package quavonix.folk.radio.ws;

// receives the result of the FileDeleteTask that removes
// a merged cache file

final class PathDeleteListener implements FileDeleteTask.DeleteResultListener {
    final AudioCacheService service;
    final String path;

    PathDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * The outcome is dropped; the file was already flagged not found whether or not deletion
     * succeeds.
     */
    @Override
    public final void onResult(boolean result)
    {
        // result is ignored
    }

}
