// Stand-in for the StartApp SDK's Cover (a cover banner): an empty view (inflatable from XML) in which no
// ad ever loads; hideBanner() hides it.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Cover extends FrameLayout {

    public Cover(Context context) {
        super(context);
    }

    public Cover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hideBanner() {
        setVisibility(GONE);
    }
}
