// Stand-in for the StartApp SDK's StartAppAd: no ad ever loads, so showAd shows nothing and its
// listener is never called.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;

public class StartAppAd {

    public enum AdMode {
        OFFERWALL
    }

    public StartAppAd(Context context) {
    }

    public static void disableAutoInterstitial() {
    }

    public static void enableAutoInterstitial() {
    }

    public void loadAd(AdMode adMode) {
    }

    public boolean showAd(String adTag, AdDisplayListener adDisplayListener) {
        return false;
    }
}
