// Stand-in for BottomSheetBuilder's BottomSheetMenuDialog: a design-library bottom sheet (built by
// BottomSheetBuilder) that tells its listener of the tapped menu item, then dismisses itself.
package com.github.rubensousa.bottomsheetbuilder;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.MenuItem;

import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;

public class BottomSheetMenuDialog extends BottomSheetDialog {

    private BottomSheetItemClickListener listener;

    BottomSheetMenuDialog(Context context) {
        super(context);
    }

    public void setBottomSheetItemClickListener(BottomSheetItemClickListener listener) {
        this.listener = listener;
    }

    void onItemClick(MenuItem item) {
        if (listener != null)
            listener.onBottomSheetItemClick(item);
        dismiss();
    }
}
