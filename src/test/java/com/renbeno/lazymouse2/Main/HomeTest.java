/*
 * Drives MainActivity's home pages under Robolectric: tiles for tools that need a PC, connecting
 * through the scanner's result, the pager and bottom navigation kept in step, the wallpaper saved
 * after connecting, and the pro tiles. Each test builds MainActivity and then finds a tile by its
 * title with tap(). tap() climbs to the list item, page() finds the pager's fragment and lays it
 * out, and scanner() takes the ScannerActivity intent from both of Robolectric's start queues. A
 * result is fed back with receiveResult. The Pc helper answers for the computer: its IP, the back
 * connection on port 19998, and the commands the app sends.
 */
package com.renbeno.lazymouse2.Main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Connection.Scanning.ScannerActivity;
import com.renbeno.lazymouse2.Connection.Scanning.ScannerTest;
import com.renbeno.lazymouse2.LazyMouseDatabaseHelper;
import com.renbeno.lazymouse2.Pc;
import com.renbeno.lazymouse2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;

import javax.imageio.ImageIO;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void allowStorage() {
        Pc.allowStorage();
    }

    /** J06: a tool that needs a PC asks to connect first; once connected it opens by itself. */
    @Test
    public void connectFirstThenTheWaitingToolOpens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no device yet, a PC tool opens nothing and shows a dialog asking to connect first.
        tap(main, 0, main.getString(R.string.mouse));
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // Confirming the dialog starts the scanner for result.
        Intent scan = scanner(main);
        // A device_action result carries the Device itself; MainActivity then opens the waiting
        // mouse tool with no further tap.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent("device_action").putExtra("device_key", new Device("PC", Pc.IP)));
        Intent tool = shadowOf(main).getNextStartedActivity();
        assertEquals(ToolActivity.class.getName(), tool.getComponent().getClassName());
        assertEquals("mouse_tag", tool.getStringExtra("tool_tag_key"));
        assertEquals(Pc.IP, ((Device) tool.getSerializableExtra("device_key")).getIp());
        // Closing the back connection at once sends no image frame, so nothing is saved.
        Pc.connectBack(19998).close(); // the wallpaper asked for after connecting: none
    }

    /** J06: a tool waits while the home screen is made: one scanner, also when the screen comes back. */
    @Test
    public void waitingToolStartsOneScanner() throws Exception {
        // The static fields are set before MainActivity is built, so its creation finds a tool
        // already waiting.
        ToolsFragment.afterConnectTag = "mouse_tag";
        ToolsFragment.afterConnectTitle = "Mouse";
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        Intent scan = scanner(main);
        // The stop and restart round trip must not start a second scanner while the first is still
        // out.
        home.pause().stop().restart().resume();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent("device_action").putExtra("device_key", new Device("PC", Pc.IP)));
        assertEquals(ToolActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Only the tool should be queued after the one scanner that scanner() already drained.
        assertNull(shadowOf(main).getNextStartedActivity()); // no other scanner
        Pc.connectBack(19998).close();
    }

    /** J08: three pages kept in step with the navigation; after connecting, the wallpaper is saved. */
    @Test
    public void pagesNavigationAndWallpaper() throws Exception {
        // Saving the row first lets the device_id_action result name it by id.
        long id = ScannerTest.save("PC", Pc.IP, Device.OPEN, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RtlViewPager pager = main.findViewById(R.id.pager);
        BottomNavigationViewEx navigation = main.findViewById(R.id.navigation);
        // Both directions are checked: the navigation moves the pager here, and the pager checks
        // the navigation item two lines below.
        navigation.setSelectedItemId(R.id.mini_tools);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertTrue(navigation.getMenu().findItem(R.id.main_tools_2).isChecked());
        assertTrue(Pc.find(page(main, 1), main.getString(R.string.task_manger)) != null);
        assertTrue(Pc.find(page(main, 2), main.getString(R.string.upload_files)) != null);

        tap(main, 0, main.getString(R.string.connect));
        // A device_id_action result makes MainActivity load the device from the row with that id.
        shadowOf(main).receiveResult(scanner(main), Activity.RESULT_OK,
                new Intent("device_id_action").putExtra("device_id_key", id));
        Pc pc = new Pc();
        // After connecting, the command with code 9 has a value starting with "10:".
        assertTrue(pc.next(9).getValue().startsWith("10:"));
        // One framed JPEG sent on the back connection becomes the wallpaper file.
        try (Socket socket = Pc.connectBack(19998)) {
            frame(socket.getOutputStream());
        }
        // Polls until the row's WALLPAPER_PATH is no longer null, since it is written after the
        // frame is read and not at once.
        String path = Pc.until(() -> {
            Cursor row = new LazyMouseDatabaseHelper(main).getReadableDatabase().query("DEVICE",
                    new String[]{"WALLPAPER_PATH"}, "_id = ?", new String[]{"" + id}, null, null, null);
            row.moveToFirst();
            String value = row.getString(0);
            row.close();
            return value;
        });
        assertTrue(new File(path).length() > 0);
    }

    /** The scanner's answer names a saved PC that is gone: no device, tools still ask to connect. */
    @Test
    public void unknownSavedPc() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, 0, main.getString(R.string.connect));
        shadowOf(main).receiveResult(scanner(main), Activity.RESULT_OK,
                new Intent("device_id_action").putExtra("device_id_key", 7L));
        assertNull(ShadowDialog.getLatestDialog());
        tap(main, 0, main.getString(R.string.file_explorer));
        assertNull(shadowOf(main).getNextStartedActivity());
        // The tile still asks to connect, with the primary tip as the dialog text.
        assertEquals(main.getString(R.string.tip_connect_primary),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString());
    }

    /** J43: no ad is loaded, so the featured apps tile opens nothing. */
    @Test
    public void featuredAppsOpenNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no ad loaded the tile does nothing, not even a dialog.
        tap(main, 0, main.getString(R.string.featuerd_apps));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** J44: a pro tile opens only the pro dialog; its Buy Pro opens the purchase screen. */
    @Test
    public void proTileOnlyOffersBuyPro() {
        // The intent carries a device, so the dialog after the tap is the pro one and not the
        // connect prompt.
        Intent home = new Intent().putExtra("device_extra", new Device("PC", Pc.IP));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        tap(main, 0, main.getString(R.string.audio_sharing));
        assertNull(shadowOf(main).getNextStartedActivity());
        SweetAlertDialog pro = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, pro.findViewById(R.id.cancel_button).getVisibility()); // no video loaded
        pro.findViewById(R.id.confirm_button).performClick();
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchaseProActivity.class.getName(), buy.getComponent().getClassName());
        PurchaseProActivity screen = Robolectric.buildActivity(PurchaseProActivity.class, buy).setup().get();
        // The purchase screen's list holds three items.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /** The scanner the page started for result 0. */
    static Intent scanner(MainActivity main) {
        // Both queues are drained so that later getNextStartedActivity checks see only what starts
        // afterwards.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        return scan;
    }

    static View page(MainActivity main, int position) {
        // ViewPager's FragmentPagerAdapter tags each page fragment "android:switcher:" plus the
        // pager id and the position.
        View page = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
        // Layout is needed before the search, or the page's RecyclerView would have no bound item
        // views to find.
        ScannerTest.layout(page);
        return page;
    }

    /** Taps the tile with that title on that page. */
    static void tap(MainActivity main, int position, String title) {
        View tile = Pc.find(page(main, position), title);
        // Climbs from the title text to the view whose parent is the RecyclerView, the item that
        // handles clicks.
        while (!(tile.getParent() instanceof RecyclerView))
            tile = (View) tile.getParent();
        tile.performClick();
    }

    /** A JPEG framed as ImageReader reads it: markers around its length, then its bytes. */
    static void frame(OutputStream out) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 RGB image encoded as JPEG gives a small real image for the wallpaper path to
        // hold.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Writes fixed marker bytes, the JPEG's length as ASCII decimal digits, a second set of
        // markers, then the image bytes.
        out.write(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0});
        out.write(String.valueOf(jpeg.size()).getBytes("ASCII"));
        out.write(new byte[]{9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        jpeg.writeTo(out);
    }
}
