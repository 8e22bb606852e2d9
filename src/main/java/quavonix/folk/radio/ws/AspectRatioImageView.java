package quavonix.folk.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// special AspectRatioImageView which can calculate proportional width or height
public class AspectRatioImageView extends ImageView {

	/**
	 * Set from the heightRatio attribute. Only used when matchViewId names an ancestor.
	 */
	private final double heightRatio;

	private final double widthRatio;

	/**
	 * -1 means no ancestor is matched and the measure specs are used as given.
	 */
	private final int matchViewId;

	private final boolean adjustWidth;

	private final boolean adjustHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray asAR = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: bit 1 adjusts width and bit 2 adjusts height, so a value of 3
		// enables both.
		adjustWidth = ((asAR.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((asAR.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		matchViewId = asAR.getResourceId(R.styleable.AspectRatioImageView_matchViewId, -1);
		widthRatio = asAR.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = asAR.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		asAR.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		double w = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double h = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// limit the available size to a fraction of the ancestor view with the matching id
		if (matchViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// The search starts at the direct parent, stops at the first ancestor with the id, and
			// gives up if that ancestor has no layout params or the root is passed.
			View v = getParent() instanceof View ? (View) getParent() : null;
			while (v != null) {
				if (v.getId() == matchViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp == null) {
						break;
					}
					// A positive layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
					// they fall back to the measured size. For example, lp.width 400, ratio 0.5
					// and padding 20 give mw = 180.
					double mw = lp.width > 0 ? lp.width : v.getMeasuredWidth();
					mw = mw * widthRatio - paddingWidth;
					double mh = lp.height > 0 ? lp.height*heightRatio - paddingHeight
							: v.getMeasuredHeight()*heightRatio - paddingHeight;
					// Non-positive limits, such as from an ancestor not yet measured, are ignored.
					// The ancestor can only shrink the space, never grow it.
					if (mw > 0 && w > mw) {
						w = mw;
					}
					if (mh > 0 && h > mh) {
						h = mh;
					}
					break;
				}
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
		}

		Drawable d = getDrawable();
		if (d != null) {

			if (adjustWidth && adjustHeight) {

				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();

				if (iw > 0 && ih > 0) {
					// The smaller scale keeps the drawable inside w by h at its own aspect. Space
					// 300x300 with a 100x50 drawable gives scales 3 and 6, so 3 is used and the
					// result is 300x150. Adding 0.5 rounds to the nearest pixel.
					final double widthScale = Math.abs(w / iw);
					final double heightScale = Math.abs(h / ih);
					double adjustFactor = Math.min(widthScale, heightScale);
					w = adjustFactor * iw;
					h = adjustFactor * ih;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustWidth) {
				double iw = d.getIntrinsicWidth();

				if (iw > 0) {
					double ih = d.getIntrinsicHeight();
					// Height follows width. A 100x50 drawable at w = 200 gets height 100. The
					// width spec passes through unchanged, so an ancestor limit on w only affects
					// the derived height.
					double adjustFactor = ih*w/iw;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (adjustFactor + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
			} else if (adjustHeight) {
				double ih = d.getIntrinsicHeight();

				if (ih > 0) {
					double iw = d.getIntrinsicWidth();
					double adjustFactor = iw*h/ih;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (adjustFactor + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}

		// No drawable, no adjust flag, or an unknown intrinsic size falls back to standard
		// measuring.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

}
