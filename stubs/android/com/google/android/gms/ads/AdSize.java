/*
 * Stand-in for Google Mobile Ads' AdSize: the smart banner size the app asks for.
 */
package com.google.android.gms.ads;

public class AdSize {
    /** The smart banner: full width, automatic height. */
    public static final AdSize g = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
