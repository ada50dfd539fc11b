package com.mivorio.dev453956.app923090;

/**
 * Styleable attribute arrays of the custom views, as generated in R.
 */
public final class AppResourceIds {
    private AppResourceIds() {
    }

    public static final class StyleableIds {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableIds() {
        }
    }
}
