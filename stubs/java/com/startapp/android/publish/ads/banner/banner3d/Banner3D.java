// Stand-in for the StartApp SDK's Banner3D (a 3D banner): an empty view (inflatable from XML) in which no
// ad ever loads; hideBanner() hides it.
package com.startapp.android.publish.ads.banner.banner3d;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Banner3D extends FrameLayout {

    public Banner3D(Context context) {
        super(context);
    }

    public Banner3D(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hideBanner() {
        setVisibility(GONE);
    }
}
