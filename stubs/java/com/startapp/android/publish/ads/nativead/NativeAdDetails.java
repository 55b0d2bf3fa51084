// Stand-in for the StartApp SDK's NativeAdDetails: what a native ad offers; the stand-in never
// delivers one.
package com.startapp.android.publish.ads.nativead;

import android.content.Context;

public interface NativeAdDetails {

    String getTitle();

    String getImageUrl();

    void sendImpression(Context context);

    void sendClick(Context context);
}
