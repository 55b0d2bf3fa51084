// Stand-in for the StartApp SDK's NativeAdPreferences: chained settings of a native ad request,
// which the stand-in never fills.
package com.startapp.android.publish.ads.nativead;

public class NativeAdPreferences {

    public enum NativeAdBitmapSize {
        SIZE100X100
    }

    public NativeAdPreferences setImageSize(NativeAdBitmapSize size) {
        return this;
    }

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }
}
