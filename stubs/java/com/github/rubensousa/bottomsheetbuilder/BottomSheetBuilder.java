// Stand-in for the BottomSheetBuilder library's builder: makes a BottomSheetMenuDialog showing a
// menu resource's items, each a tinted icon over (grid, mode 1) or beside (list) its coloured
// title.
package com.github.rubensousa.bottomsheetbuilder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomSheetBuilder {

    private static final int MODE_GRID = 1;
    private static final int GRID_COLUMNS = 3;

    private final Context context;
    private int mode;
    private int iconTintColor = Color.TRANSPARENT;
    private int itemTextColor = Color.BLACK;
    private Menu menu;

    public BottomSheetBuilder(Context context) {
        this.context = context;
    }

    public BottomSheetBuilder setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public BottomSheetBuilder setIconTintColorResource(int colorRes) {
        iconTintColor = ContextCompat.getColor(context, colorRes);
        return this;
    }

    public BottomSheetBuilder setItemTextColor(int color) {
        itemTextColor = color;
        return this;
    }

    public BottomSheetBuilder setMenu(int menuRes) {
        // The support inflater's items load their icons through AppCompat, so vector icons work.
        menu = new MenuBuilder(context);
        new SupportMenuInflater(context).inflate(menuRes, menu);
        return this;
    }

    public BottomSheetMenuDialog createDialog() {
        final BottomSheetMenuDialog dialog = new BottomSheetMenuDialog(context);
        boolean grid = mode == MODE_GRID;
        int columns = grid ? GRID_COLUMNS : 1;
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();

        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(0, padding / 2, 0, padding / 2);
        LinearLayout row = null;
        // Items go into plain LinearLayout rows here, where the library uses a RecyclerView; menu
        // groups and submenus get no dividers or headers in this stub.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible())
                continue;
            if (row == null || row.getChildCount() == columns) {
                row = new LinearLayout(context);
                sheet.addView(row);
            }
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(grid ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            cell.setGravity(grid ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            cell.setPadding(padding, padding, padding, padding);
            cell.setBackgroundResource(background);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
                if (iconTintColor != Color.TRANSPARENT)
                    icon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(icon);
                cell.addView(iconView);
            }
            TextView title = new TextView(context);
            title.setText(item.getTitle());
            title.setTextColor(itemTextColor);
            title.setGravity(Gravity.CENTER);
            title.setPadding(grid ? 0 : padding, grid ? padding / 2 : 0, 0, 0);
            cell.addView(title);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.onItemClick(item);
                }
            });
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // The last grid row is filled up with empty cells so its items keep the column width.
        while (row != null && row.getChildCount() < columns)
            row.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1));
        dialog.setContentView(sheet);
        return dialog;
    }
}
