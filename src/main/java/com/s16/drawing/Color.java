package com.s16.drawing;

/**
 * A colour value split into its RGB part and an alpha (0..255).
 */
public class Color {
    private final int mRGB;
    private final int mAlpha;

    /**
     * Keeps the alpha byte of the given ARGB colour.
     */
    public Color(int color) {
        this(color, color >>> 24);
    }

    /**
     * The alpha byte of color is replaced by alpha (0..255), e.g. new Color(0x3366CC, 100).
     */
    public Color(int color, int alpha) {
        mRGB = color & 0x00FFFFFF;
        mAlpha = alpha & 0xFF;
    }

    /**
     * The colour without alpha, 0x00RRGGBB.
     */
    public int getRGB() {
        return mRGB;
    }

    /**
     * The colour with its alpha, 0xAARRGGBB.
     */
    public int getARGB() {
        return (mAlpha << 24) | mRGB;
    }
}
