// Stand-in for BottomSheetBuilder's BottomSheetItemClickListener: told which menu item of a
// BottomSheetMenuDialog was tapped.
package com.github.rubensousa.bottomsheetbuilder.adapter;

import android.view.MenuItem;

public interface BottomSheetItemClickListener {

    void onBottomSheetItemClick(MenuItem item);
}
