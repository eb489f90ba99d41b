package com.tordenor.garrysandhusong;

/**
 * The declare-styleable index arrays the custom views read, in the attribute order of attrs.xml.
 */
final class Styleable {

    static final int[] SlidingPanel = R.styleable.SlidingPanel;
    static final int[] TintableImageView = R.styleable.TintableImageView;
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private Styleable() {
    }
}
