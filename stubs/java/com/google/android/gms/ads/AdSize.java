// Stand-in for the Google Mobile Ads SDK's AdSize: the size (in dp) asked of a banner, which the
// stand-in never fills.
package com.google.android.gms.ads;

public final class AdSize {

    public AdSize(int width, int height) {
    }
}
