/*
 * Checks the four controller tools in two ways. Through the home screen, a tile opens a sheet, and
 * tapping an item must send its message to the simulated Pc. Directly, each Controller is started,
 * given menu items one by one and stopped. The tables pair each menu id with the value expected
 * under the controller's message type. stop must end the controller's sending thread within ten
 * seconds.
 */
package com.renbeno.lazymouse2.Tools.Controllers;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.ToolsFragment;
import com.renbeno.lazymouse2.Pc;
import com.renbeno.lazymouse2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ControllersTest {

    /** J13: the media sheet from the home screen's tile sends 20:<key in hex>. */
    @Test
    public void mediaSheetSendsItsKey() throws Exception {
        // miniTools gives the page whose tiles open the controller sheets.
        ToolsFragment page = miniTools();
        Pc pc = new Pc();
        // a tap closes the sheet, and the controller's thread drops what comes before it runs:
        // open the sheet and tap until it goes out
        assertEquals("af", pc.next(20, tap(page, "media_controller", "Volume up")).getValue());
    }

    /** J14-J16: the PowerPoint, web browser and power sheets send 26:, 21:<key in hex> and 25:. */
    @Test
    public void otherSheetsSendTheirMessages() {
        ToolsFragment page = miniTools();
        Pc pc = new Pc();
        // Each next() call gets the tap Runnable rather than a single tap, so the first message of
        // each sheet can be retried the same way as in the media test.
        assertEquals("0", pc.next(26, tap(page, "power_point_controller", "Next slide")).getValue());
        assertEquals("a8", pc.next(21, tap(page, "web_browser_controller", "Refresh")).getValue());
        assertEquals("2", pc.next(25, tap(page, "power_controller", "Sleep")).getValue());
    }

    /** J13-J16: each menu item sends its own message. */
    @Test
    public void itemToMessageTables() throws Exception {
        Pc pc = new Pc();
        // play and pause expect the same "b3", and R.id.Stop appears in both the media and the
        // browser tables with different values, so the value depends on the controller and not on
        // the id alone.
        check(pc, new MediaPlayer(Pc.IP), 20, R.id.play, "b3", R.id.pause, "b3", R.id.Stop, "b2", R.id.mute, "ad",
                R.id.next, "b0", R.id.previous, "b1", R.id.volUp, "af", R.id.volDown, "ae");
        check(pc, new PowerPoint(Pc.IP), 26, R.id.powerNext, "0", R.id.powerPrev, "1", R.id.powerStart, "2");
        check(pc, new WebBrowser(Pc.IP), 21, R.id.webBack, "a6", R.id.webFroward, "a7", R.id.webRefresh, "a8",
                R.id.Stop, "a9", R.id.fav, "ab", R.id.home, "ac");
        check(pc, new Power(Pc.IP), 25, R.id.shutDown, "0", R.id.restart, "1", R.id.sleep, "2");
    }

    /**
     * table alternates an Integer menu id with its expected String value. An odd length makes
     * table[i + 1] throw ArrayIndexOutOfBoundsException, and a non-Integer at an even index fails
     * the cast.
     */
    private static void check(Pc pc, final Controller controller, int type, Object... table) throws Exception {
        controller.start();
        for (int i = 0; i < table.length; i += 2) {
            final MenuItem item = new RoboMenuItem((Integer) table[i]);
            Runnable select = new Runnable() {
                @Override
                public void run() {
                    controller.itemSelected(item);
                }
            };
            // Only the first item goes to next() as a retrying Runnable. Once one message has gone
            // out the thread is running, so later items are selected once up front and next() is
            // given null and only waits.
            if (i > 0) {
                select.run();
                select = null;
            }
            assertEquals(table[i + 1], pc.next(type, select).getValue());
        }
        controller.stop();
        // its sending thread ends with it
        Field sending = Controller.class.getDeclaredField("sendingThread");
        sending.setAccessible(true);
        Thread thread = (Thread) sending.get(controller);
        // The ten-second cap keeps a thread that never ends from hanging the run; assertFalse then
        // fails the test instead.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    private static ToolsFragment miniTools() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("device_extra", new Device("PC", Pc.IP));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The fragment at index 2 must be the ToolsFragment holding the controller tiles, or the
        // cast fails.
        return (ToolsFragment) main.getSupportFragmentManager().getFragments().get(2);
    }

    /** Opens the sheet of that tile and taps that item. */
    static Runnable tap(final ToolsFragment page, final String tag, final String title) {
        // Nothing happens until run, so each retry opens the sheet again through its tile, finds
        // the item's title in the newest dialog, and clicks the title's parent row rather than the
        // text view.
        return new Runnable() {
            @Override
            public void run() {
                page.onClick(tag, "", "", true, false);
                View item = Pc.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title);
                ((View) item.getParent()).performClick();
            }
        };
    }
}
