// Stand-in for Meta's Audience Network SDK, which is not served here: a banner's height.
package com.facebook.ads;

/**
 * Only the 50-high banner size; the SDK has more sizes.
 */
public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
