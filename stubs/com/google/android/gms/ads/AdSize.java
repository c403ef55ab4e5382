/*
 * Stand-in for Google Mobile Ads (see AdView): the banner size names only.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
