/*
 * Reports a single station: the id is always 0, and the name is the app_name string whatever id is
 * passed.
 */
package quavonix.folk.radio.ws;

import android.content.Context;

/**
 * The app is one station.
 */
public final class StationInfo {

    private StationInfo() {
    }

    public static int getDefaultStationId(Context context) {
        return 0;
    }

    public static String getStationName(Context context, int id) {
        return context.getString(R.string.app_name);
    }
}
