/*
 * Base for the app's screens. onCreate asks the subclass to set its layout, and then installs the
 * view with id toolbar as the support action bar if the layout has one and isToolbarEnabled allows
 * it; the up arrow is shown only when isParentReachable says so. onPostCreate then resolves the
 * theme's colorPrimary and passes it to onToolbarSwatchReady with -1 as the cached colour, so
 * subclasses can adjust their views once all of them exist. ParentChecker separately answers
 * whether any class named by getParentClassNamesArray can be loaded.
 */
package quavonix.folk.radio.ws;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout, sets up its toolbar as the action bar and
 * tells the screen the toolbar's colour once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Up navigation is possible when one of the screen's parent classes exists in the app.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // The loop returns on the first name that Class.forName can load, so the order of the
            // array changes only how many lookups are made, not the answer; an empty array gives
            // false.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * swatchColor is the toolbar's colour, or -1 for none; cachedColor -1 means the controls take
     * their colours from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int cachedColor) {
    }

    /**
     * Called when ads may load after the screen is up.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before findViewById, because the toolbar exists only once the subclass's
        // layout is set.
        this.setContentView();
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // A layout without a toolbar, or a subclass that disables it, skips the whole action bar
        // setup, including the up arrow.
        if (toolbar != null && this.isToolbarEnabled()) {
            this.setSupportActionBar(toolbar);
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and onStart, so the subclass's views are all in place
        // when it is told the colour.
        this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    public void setToolbarTitle(int resId) {
        this.setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaults) {
        return super.onCreateOptionsMenu(menu);
    }
}
