/*
 * Lets the user review files before sending. The screen reads and edits the static files list,
 * which the caller must assign before starting it because onCreate reads its size at once. Tapping
 * rows flips each file's selected flag in place, and the label shows how many are still selected.
 * Leaving through cancel or back removes the unselected entries from that same list, so the caller
 * sees only what stayed selected.
 */
package com.renbeno.lazymouse2.Tools.File.Sharing.Uploading;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.Sharing.Uploading.Pages.PageFragment;

import java.util.Iterator;
import java.util.List;

public class SelectedBoxActivity extends AppCompatActivity implements SelectedFilesAdapter.OnSelectChangeListener {
    /**
     * Shared with the caller and never copied; the adapter and the pruning on exit both work on
     * this same list.
     */
    public static List<PageFragment.AndroidFile> files;
    private SelectedFilesAdapter adapter;
    private TextView countView;

    public SelectedBoxActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_selected_box);
        // Touching outside does not dismiss the screen, so exits go through cancel or back, which
        // run the pruning.
        setFinishOnTouchOutside(false);
        countView = (TextView) findViewById(R.id.count);
        countView.setText(files.size() + " " + getString(R.string.files));
        RecyclerView box = (RecyclerView) findViewById(R.id.files);
        adapter = new SelectedFilesAdapter(this, this, files);
        box.setLayoutManager(new Helper.NpaLinerLayoutManager(this));
        box.setAdapter(adapter);
    }

    private void refreshCount() {
        // Counts selected files as total minus unselected, e.g. 5 files with 2 unselected shows
        // "3".
        int count = files.size();
        for (PageFragment.AndroidFile f : files) {
            if (!f.isSelected())
                count--;
        }
        countView.setText(count + " " + getString(R.string.files));
    }

    public void onCancelClick(View view) {
        // Removes through the iterator so the list can shrink while it is being walked without a
        // ConcurrentModificationException.
        Iterator<PageFragment.AndroidFile> it = files.iterator();
        while (it.hasNext()) {
            PageFragment.AndroidFile f = it.next();
            if (!f.isSelected())
                it.remove();
        }
        finish();
    }

    public void onSelectNoneClick(View view) {
        Button button = (Button) view;
        // The button's current label is the only record of which toggle comes next.
        if (button.getText().equals(getString(R.string.unselect_all))) {
            for (PageFragment.AndroidFile f : files) {
                f.setSelected(false);
            }
            button.setText(getString(R.string.select_all));
        } else {
            for (PageFragment.AndroidFile f : files) {
                f.setSelected(true);
            }
            button.setText(getString(R.string.unselect_all));
        }
        refreshCount();
        // A full rebind is needed because every row's checkbox may have changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSelect(PageFragment.AndroidFile androidFile, int position) {
        refreshCount();
    }

    @Override
    public void onUnSelect(PageFragment.AndroidFile androidFile, int position) {
        refreshCount();
    }

    @Override
    public void onBackPressed() {
        // Prunes the list first; the null view is harmless since onCancelClick does not read it.
        onCancelClick(null);
        super.onBackPressed();
    }
}
