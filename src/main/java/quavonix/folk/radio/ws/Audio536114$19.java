package quavonix.folk.radio.ws;

import android.widget.Toast;

final class Audio536114$19 implements Runnable {
    final Audio536114 this$0;

    Audio536114$19(Audio536114 audio536114) {
        this.this$0 = audio536114;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast. Duration 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
