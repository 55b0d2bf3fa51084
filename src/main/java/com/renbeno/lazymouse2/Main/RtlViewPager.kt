/*
 * Mirrors the pager horizontally when its layout direction is right-to-left. It then turns each
 * added page a further 180 degrees, so swiping runs in mirrored order while page content still
 * reads unmirrored.
 */
package com.renbeno.lazymouse2.Main

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

import com.renbeno.lazymouse2.Helper

// Mirrors the pager and its pages so swiping follows right-to-left layouts
class RtlViewPager : ViewPager {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Only the RTL case sets a rotation. Any other direction leaves rotationY at whatever value it
     * already had.
     */
    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            rotationY = 180f
        }
    }

    /**
     * Two 180-degree turns cancel out, so a page inside the mirrored pager looks normal. This
     * depends on Helper.isRTL() agreeing with the direction passed to onRtlPropertiesChanged.
     */
    override fun onViewAdded(child: View?) {
        if (Helper.isRTL() && child != null) {
            child.rotationY = 180f
        }
        super.onViewAdded(child)
    }
}
