/*
 * Builds AspectRatioImageViews from attribute sets with a 100x50 drawable, measures them with
 * exact specs and compares the measured size as a WxH string. The drawable's 2:1 shape drives
 * every expected value.
 */
package quavonix.folk.radio.ws;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void adjustBothFitsTheDrawableInsideAtItsAspect() {
        // Both sides are adjustable within 300x300: the 2:1 drawable fits at full width, so the
        // height becomes 150.
        assertEquals("300x150", measure(view(attrs("width|height")), 300, 300));
    }

    @Test
    public void adjustingOneSideDerivesTheOtherFromIt() {
        // With width, the 200 width stays and the height follows at 100 even though 1000 is
        // offered; with height, the 100 height stays and the width becomes 200.
        assertEquals("200x100", measure(view(attrs("width")), 200, 1000));
        assertEquals("200x100", measure(view(attrs("height")), 1000, 100));
    }

    @Test
    public void aMatchedAncestorLimitsTheSpaceByItsRatios() {
        AspectRatioImageView image = view(attrs("width|height").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25").addAttribute(R.attr.matchViewId, "@id/recycler"));
        image.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(image.getContext());
        FrameLayout parent = new FrameLayout(image.getContext());
        ancestor.setId(R.id.recycler);
        // Only the ancestor's layout size is set; its 400 is what the ratios scale.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(parent);
        parent.addView(image);
        // 400 * 0.5 - 20 by 400 * 0.25 - 20 holds the drawable at 160x80, plus the padding.
        assertEquals("180x100", measure(image, 300, 300));

        // With no ancestor carrying the id, the search ends at the window's root view.
        AspectRatioImageView unmatched = view(attrs("width|height").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.matchViewId, "@id/recycler"));
        // Attaching the view to an activity gives it a window root, where the id search stops
        // without a match, so the ratios are not applied and the result equals the plain fit.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        assertEquals("300x150", measure(unmatched, 300, 300));
    }

    private static AttributeSetBuilder attrs(String adjust) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
    }

    private static AspectRatioImageView view(AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(AspectRatioImageView view, int width, int height) {
        // Both specs are EXACTLY, so the sizes passed are the space the view is offered.
        view.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
