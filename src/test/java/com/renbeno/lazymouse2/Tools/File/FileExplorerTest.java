/*
 * Exercises the file explorer tool against the simulated Pc. open() goes from the home screen tile
 * into ToolActivity, serves the drive list and then the C:\ listing. The tests then click rows and
 * menu items and check each request the app sends and each listing or properties dialog it shows.
 * serve is how answers reach the app: it asserts the next request of a type and its value, then
 * writes newline-separated lines over a fresh connection back. until and find poll the main looper
 * and search the visible view tree by exact text, because answers arrive on other threads. Some
 * tests call FileExplorer, FileProperties and PcFile directly to check threading and line parsing.
 */
package com.renbeno.lazymouse2.Tools.File;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.Main.ToolsFragment;
import com.renbeno.lazymouse2.Pc;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.File.FilesAdapter.PcFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {
    /**
     * The listing line for Docs, built in open() with real icon bytes, kept so copiesAndMoves can
     * serve C:\ again with Docs in it.
     */
    private String folder;
    /**
     * open() sets pc and tool; tests that skip open() create pc themselves and use no tool.
     */
    private Pc pc;
    private ToolActivity tool;

    /** J31: the tile opens the explorer on the drive list; a drive tap lists its folder. A row without an icon shows none. */
    @Test
    public void browsesDrivesAndFolders() throws Exception {
        open();
        // Waits until a.txt's row shows a decoded icon, so the PNG bytes in the listing are known
        // to work before leaving the folder.
        until(() -> icon("a.txt").getDrawable());
        click("/");
        // Going to "/" asks for the drive list again, as a type-10 request with the value DRIVERS,
        // the same type used for folders.
        serve(10, "DRIVERS", "C:\\<>C:<><>false<>false<>0");
        until(() -> find("C:") != null && find("a.txt") == null);
        // The C: line has an empty icon field, so its icon view must stay without a drawable.
        assertNull(icon("C:").getDrawable());
    }

    /** Two listings at once: each reads its own connection to its end. */
    @Test
    public void listingsReadTheirOwnConnections() throws Exception {
        pc = new Pc();
        List<String> got = new ArrayList<>();
        // The listener records names, and "end" for each finished listing, in arrival order, which
        // is the order the final assert checks.
        FileExplorer explorer = new FileExplorer(Pc.IP, new FileExplorer.IFileExplorer() {
            public void fileReceived(PcFile pcFile) {
                got.add(pcFile.getName());
            }

            public void finished() {
                got.add("end");
            }
        });
        explorer.readFiles("C:\\");
        assertEquals("C:\\", pc.next(10).getValue());
        // c stays open while a second listing starts, so calling readFiles again must not drop the
        // first reader.
        Socket c = Pc.connectBack(19998);
        c.getOutputStream().write("C:\\a<>a<><>true\n".getBytes("UTF-8"));
        until(() -> got.contains("a"));
        explorer.readFiles("D:\\");
        assertEquals("D:\\", pc.next(10).getValue());
        try (Socket d = Pc.connectBack(19998)) {
            d.getOutputStream().write("D:\\x<>x<><>true\n".getBytes("UTF-8"));
            until(() -> got.contains("x"));
            // A line written to c after D:'s line must still be reported, so each reader stays
            // tied to its own socket.
            c.getOutputStream().write("C:\\b<>b<><>true\n".getBytes("UTF-8"));
            until(() -> got.contains("b"));
            // Closing c ends only C:'s listing: its "end" must come before y, which is written to
            // d afterwards.
            c.close();
            until(() -> got.contains("end"));
            d.getOutputStream().write("D:\\y<>y<><>true\n".getBytes("UTF-8"));
        }
        // There are six entries: a, x, b, y and one "end" per connection, the second caused by
        // try-with-resources closing d.
        until(() -> got.size() == 6);
        assertEquals(Arrays.asList("a", "x", "b", "end", "y", "end"), got);
    }

    /** J32: a file tap asks the PC to open it. */
    @Test
    public void opensFileOnPc() throws Exception {
        open();
        click("a.txt");
        // Type 53 carries the full path of the tapped file.
        assertEquals("C:\\a.txt", pc.next(53).getValue());
    }

    /** J33: copy into a folder, then move the copy back with Cut; only folders show while pasting. */
    @Test
    public void copiesAndMoves() throws Exception {
        open();
        longClick("a.txt");
        click("Copy");
        click("Docs");
        // Docs is served with one file and one subfolder; only In may show, because files are
        // hidden while pasting.
        serve(10, "C:\\Docs\\", "C:\\Docs\\b.txt<>b.txt<><>true<>false<>1", "C:\\Docs\\In\\<>In<><>false<>false<>0");
        until(() -> find("In") != null && find("b.txt") == null);
        shadowOf(tool).clickMenuItem(R.id.paste);
        // Copy is type 14: each source path followed by "*", then "?" and the target folder.
        assertEquals("C:\\a.txt*?C:\\Docs\\", pc.next(14).getValue());
        // The callable yields "a.txt" only once both a.txt and b.txt show, so the long click waits
        // until paste mode has ended and the copy is listed.
        longClick(until(() -> find("a.txt") != null && find("b.txt") != null ? "a.txt" : null));
        click("More");
        shadowOf(tool).clickMenuItem(R.id.cut);
        click("C:");
        serve(10, "C:\\", folder);
        until(() -> find("Docs"));
        shadowOf(tool).clickMenuItem(R.id.paste);
        // Move is type 15, with the same layout as copy; the source is the copy's path inside
        // Docs.
        assertEquals("C:\\Docs\\a.txt*?C:\\", pc.next(15).getValue());
    }

    /** J34: a file is renamed under its old extension. */
    @Test
    public void renames() throws Exception {
        open();
        // The dialog shows "a" without its extension, and the entered "b" goes out as "b.txt". The
        // value is the old path, "?", then the new name.
        assertEquals("a", rename("a.txt", "b"));
        assertEquals("C:\\a.txt?b.txt", pc.next(17).getValue());
        until(() -> find("b.txt"));
        rename("Docs", "Papers");
        // A folder's path keeps its trailing backslash, while the new name has none.
        assertEquals("C:\\Docs\\?Papers", pc.next(17).getValue());
        // a name that is also part of the parent's: only the entry's own name changes in its path
        click("Papers");
        serve(10, "C:\\Papers\\", "C:\\Papers\\Paper\\<>Paper<><>false<>false<>0");
        rename("Paper", "Notes");
        assertEquals("C:\\Papers\\Paper\\?Notes", pc.next(17).getValue());
        click("Notes");
        // Serving C:\Papers\Notes\ with no lines asserts that the renamed folder's new path was
        // requested.
        serve(10, "C:\\Papers\\Notes\\");
    }

    /** J35: the chosen delete option goes with every checked path; the entries leave the grid, in whatever order they were checked. */
    @Test
    public void deletes() throws Exception {
        open();
        longClick("Docs");
        // With Docs selected by the long click, a plain click on a.txt adds it to the selection.
        click("a.txt");
        click("Delete");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Move to the Recycle Bin");
        // Type 16 lists each checked path followed by "*", then "?" and the chosen option's value,
        // 1 for the Recycle Bin.
        assertEquals("C:\\Docs\\*C:\\a.txt*?1", pc.next(16).getValue());
        until(() -> find("a.txt") == null && find("Docs") == null);
    }

    /** J36: properties of a file (54), a folder (55: size, count, then free lines), both (sums). */
    @Test
    public void showsProperties() throws Exception {
        open();
        longClick("a.txt");
        click("Properties");
        // For a file, the answer gives the path, then created, modified and accessed. Only two
        // dates come here, so "Accessed:" stays empty, and the size comes from the listing's 1024
        // bytes.
        serve(54, "C:\\a.txt", "monday", "tuesday");
        assertEquals(Arrays.asList("Type: File", "Location: C:\\a.txt", "Size: 1 KB(1,024 bytes)",
                "Created: monday", "Modified: tuesday", "Accessed:"), items());
        longClick("Docs");
        click("Properties");
        // For a folder, the answer lines are size 2048, count 3, then the dates; any missing dates
        // stay empty.
        serve(55, "C:\\Docs\\", "2048", "3", "monday");
        assertEquals(Arrays.asList("Type: Folder", "Location: C:\\Docs\\", "Size: 2 KB(2,048 bytes)",
                "Contains: 3 File", "Created: monday", "Modified:", "Accessed:"), items());
        longClick("a.txt");
        click("Docs");
        click("Properties");
        serve(55, "C:\\Docs\\", "2048", "3");
        // A mixed selection shows only the two summed lines: 1024 + 2048 = 3,072 bytes, shown as 3
        // KB, and the file counts as 1 beside the folder's 3, making 4.
        assertEquals(Arrays.asList("Size: 3 KB(3,072 bytes)", "Contains: 4 File"), items());
    }

    /** Properties parsing: a folder's size and count must be numbers, else there are none. */
    @Test
    public void folderPropertiesNeedNumbers() throws Exception {
        pc = new Pc();
        PcFile docs = PcFile.getPcFileFromValues("C:\\Docs\\<>Docs<><>false");
        // getProperties runs on its own thread because it waits for the answer served below; the
        // FutureTask brings the array back.
        FutureTask<String[]> properties = new FutureTask<>(() -> new FileExplorer.FileProperties(Pc.IP)
                .getProperties(RuntimeEnvironment.getApplication(), Collections.singletonList(docs)));
        new Thread(properties).start();
        serve(55, "C:\\Docs\\", "many", "3");
        // "many" is not a number, so the result is an empty array rather than an exception.
        assertEquals(0, properties.get().length);
    }

    /** The listing line parser: four fields at least, a size for files only, signed icon bytes. */
    @Test
    public void parsesListingLines() {
        // Three fields are fewer than the four needed, so there is no PcFile.
        assertNull(PcFile.getPcFileFromValues("C:\\a.txt<>a.txt<>1"));
        // The icon field is a comma list of signed bytes, where ":" parses as 0. "TRUE" counts as
        // a file, an empty folder flag as false, and a file keeps its size.
        PcFile file = PcFile.getPcFileFromValues("C:\\a.txt<>a.txt<>-119,:,80<>TRUE<><>1024");
        assertEquals("C:\\a.txt", file.getPath());
        assertTrue(file.isFile() && !file.isDirect() && file.getSize() == 1024);
        assertArrayEquals(new byte[]{-119, 0, 80}, file.getBuffer());
        // 128 lies outside the signed byte range, and the buffer comes out null; a folder's 99 is
        // dropped to size 0.
        PcFile folder = PcFile.getPcFileFromValues("C:\\d\\<>d<>128<>false<>true<>99");
        assertTrue(!folder.isFile() && folder.isDirect() && folder.getSize() == 0);
        assertNull(folder.getBuffer());
    }

    /** The items of the dialog the properties end in. */
    private List<String> items() {
        // Copies the items of a showing MaterialDialog and then dismisses it, so the next call
        // cannot return the same dialog, which is no longer showing.
        return until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof MaterialDialog) || !dialog.isShowing())
                return null;
            List<String> items = new ArrayList<>();
            for (CharSequence item : ((MaterialDialog) dialog).getItems())
                items.add(item.toString());
            dialog.dismiss();
            return items;
        });
    }

    /** Opens the explorer from the home screen's tile, serves the drive list, then C:\ . */
    private void open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("device_extra", new Device("PC", Pc.IP));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        pc = new Pc(); // after MainActivity, which starts the Listener
        ToolsFragment page = (ToolsFragment) main.getSupportFragmentManager().getFragments().get(2);
        page.onClick("file_tag", "File Explorer", "", true, false);
        // Robolectric only records the started intent, so ToolActivity is built from it here.
        tool = Robolectric.buildActivity(ToolActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        serve(10, "DRIVERS", "C:\\<>C:<><>false<>false<>0");
        click("C:");
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        // A real 2x2 PNG gives decodable icon bytes. Arrays.toString gives "[a, b, c]", and the
        // regex strips brackets and spaces to leave "a,b,c", the form listing lines use.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
        String bytes = Arrays.toString(icon.toByteArray()).replaceAll("[\\[\\] ]", "");
        folder = "C:\\Docs\\<>Docs<>" + bytes + "<>false<>false<>0";
        // "bad line" has too few fields and must be skipped without ending the listing.
        serve(10, "C:\\", "C:\\a.txt<>a.txt<>" + bytes + "<>true<>false<>1024", folder, "bad line");
        until(() -> find("Docs"));
    }

    /** Answers the app's next request of that type with listing lines over the connect-back. */
    private void serve(int type, String value, String... lines) throws IOException {
        // Idling first lets the app's posted work send its request before pc.next checks it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(value, pc.next(type).getValue());
        // Closing the connection ends the listing; listingsReadTheirOwnConnections shows
        // finished() following the close.
        try (Socket socket = Pc.connectBack(19998)) {
            socket.getOutputStream().write((String.join("\n", lines) + "\n").getBytes("UTF-8"));
        }
    }

    private ImageView icon(String text) {
        // The icon is looked up in the row that holds the label, which is the label's parent.
        return ((View) find(text).getParent()).findViewById(R.id.icon);
    }

    /** Renames the entry through its More menu; gives the name the dialog showed first. */
    private String rename(String entry, String name) {
        longClick(entry);
        click("More");
        shadowOf(tool).clickMenuItem(R.id.rename);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The prefilled text is read before it is overwritten; it becomes rename's result.
        String shown = dialog.getInputEditText().getText().toString();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return shown;
    }

    private void longClick(String text) {
        ((View) until(() -> find(text)).getParent()).performLongClick();
    }

    private void click(String text) {
        click(tool.getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        ((View) until(() -> find(root, text)).getParent()).performClick();
    }

    private View find(String text) {
        return find(tool.getWindow().getDecorView(), text);
    }

    /** Pc.until, moving the main looper's clock on too, for posted delays and layout passes. */
    static <T> T until(Callable<T> condition) {
        return Pc.until(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /**
     * Searches depth first for the first TextView whose text equals the given text exactly.
     * isShown skips views that are hidden or inside hidden parents, and the result is null when
     * nothing matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
