/*
 * Removes the activity's managed dialog with id 3, then shows the unable_to_get_track_info string
 * as a long toast.
 */
package quavonix.folk.radio.ws;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Activity activity;

    TrackInfoErrorRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
