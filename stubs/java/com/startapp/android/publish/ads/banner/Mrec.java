// Stand-in for the StartApp SDK's Mrec (a medium rectangle banner): an empty view in which no ad
// ever loads.
package com.startapp.android.publish.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

public class Mrec extends FrameLayout {

    public Mrec(Activity activity) {
        super(activity);
    }

    public void setAdTag(String adTag) {
    }
}
