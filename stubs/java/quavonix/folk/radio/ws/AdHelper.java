/*
 * Static ad hooks: loadInto only hides non-null containers.
 */
package quavonix.folk.radio.ws;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, and the ad container
 * stays hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadInto(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
