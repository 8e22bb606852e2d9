/*
 * Each lookup reads from the theme of the context it is given; wrap a context with
 * getThemedContext first to read another theme's values.
 */
package quavonix.folk.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        // The TypedArray is recycled in finally so it returns to the pool even if getColor throws;
        // an unset attribute gives 0, which is fully transparent.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * 0 when the theme does not set the attribute.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final resource, and that resource's
        // id is returned.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, used for the active controls.
     */
    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, for inactive controls; fallbackColor if it has none.
     */
    public static int getSecondaryColor(Context themed, int fallbackColor) {
        // Works like resolveColor but uses the caller's fallback instead of 0.
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }
}
