/*
 * Stand-in for Google Mobile Ads' AdSize: the smart banner size the app asks for.
 */
package com.google.android.gms.ads;

public class AdSize {
    /** Full width, automatic height. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
