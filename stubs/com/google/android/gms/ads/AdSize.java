// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdSize (not served on Maven Central):
// the banner sizes the app asks for, in dp (FLUID has no fixed size).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize FLUID = new AdSize(-3, -4);

    private final int _width;
    private final int _height;

    private AdSize(int width, int height) {
        _width = width;
        _height = height;
    }

    @Override
    public String toString() {
        return _width + "x" + _height;
    }
}
