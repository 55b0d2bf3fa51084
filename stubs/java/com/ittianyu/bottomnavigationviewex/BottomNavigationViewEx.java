// Stand-in for the BottomNavigationViewEx library: a design-library BottomNavigationView whose item
// shifting, shifting mode, titles and selection animation can each be turned on or off.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.internal.BaselineLayout;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

public class BottomNavigationViewEx extends BottomNavigationView {

    private boolean shiftingMode = true;
    private boolean textVisible = true;

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether the selected item grows wider than the others while in shifting mode. */
    public BottomNavigationViewEx enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
        return this;
    }

    /** Whether only the selected item shows its title (shifting) or every item does. */
    public BottomNavigationViewEx enableShiftingMode(boolean enable) {
        shiftingMode = enable;
        updateLabelVisibilityMode();
        return this;
    }

    public BottomNavigationViewEx setTextVisibility(boolean visible) {
        textVisible = visible;
        updateLabelVisibilityMode();
        return this;
    }

    /**
     * Whether a selected item's title grows from the small label's size to the large label's.
     * Turned off, the large label takes the small one's size; its own size is kept in its tag.
     */
    public BottomNavigationViewEx enableAnimation(boolean enable) {
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof BottomNavigationMenuView))
                continue;
            ViewGroup menuView = (ViewGroup) getChildAt(i);
            for (int j = 0; j < menuView.getChildCount(); j++) {
                ViewGroup item = (ViewGroup) menuView.getChildAt(j);
                for (int k = 0; k < item.getChildCount(); k++) {
                    if (item.getChildAt(k) instanceof BaselineLayout) {
                        ViewGroup labels = (ViewGroup) item.getChildAt(k);
                        TextView small = (TextView) labels.getChildAt(0);
                        TextView large = (TextView) labels.getChildAt(1);
                        if (large.getTag() == null)
                            large.setTag(large.getTextSize());
                        large.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                enable ? (Float) large.getTag() : small.getTextSize());
                    }
                }
            }
        }
        return this;
    }

    private void updateLabelVisibilityMode() {
        setLabelVisibilityMode(!textVisible ? LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
                : shiftingMode ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED
                : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }
}
