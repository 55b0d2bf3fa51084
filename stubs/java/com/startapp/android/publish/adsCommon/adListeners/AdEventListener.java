// Stand-in for the StartApp SDK's AdEventListener: the callbacks the app implements; the stand-in
// ads never call them.
package com.startapp.android.publish.adsCommon.adListeners;

import com.startapp.android.publish.adsCommon.Ad;

public interface AdEventListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
