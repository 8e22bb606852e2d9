package quavonix.folk.radio.ws;

/**
 * Attribute sets of the app's own views.
 */
public final class Styleables {

    private Styleables() {
    }

    /**
     * Indexes: 0 adjust, 1 heightRatio, 2 matchViewId, 3 widthRatio.
     */
    public static final class AspectRatioAttrs {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
