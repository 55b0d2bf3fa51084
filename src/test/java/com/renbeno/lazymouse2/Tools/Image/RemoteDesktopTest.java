/*
 * Checks the remote desktop tool, both the live picture it shows and the messages that each touch
 * gesture and menu action produces. The first test runs the whole path from the main screen's tile
 * through ImageViewer. The second drives RemoteDesktop.onTouch directly with events from touch()
 * and reads the resulting messages from pc in order. Points are sent as fractions of the phone
 * screen, so each expected value comes from dividing a touch point by 800 and 480. Timing decides
 * the gesture: real sleeps and looper idling make a touch count as a tap, a drag or a long press.
 */
package com.renbeno.lazymouse2.Tools.Image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Operation;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone is 800x480, so a touch at (400, 240) is the middle of the PC screen: 0.5,0.5. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class RemoteDesktopTest {

    /** J17: the tile opens the live desktop (9:8), a tap clicks, the menu zooms, shows the desktop, types and restarts. */
    @Test
    public void remoteDesktopShowsThePcAndSendsInput() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("device_extra", new Device("PC", Pc.IP));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Pc pc = Shots.pc();
        // Here fragment index 0 is the tools page that handles rdp_tag, unlike index 2 in
        // CaptureTest.
        ToolsFragment page = (ToolsFragment) main.getSupportFragmentManager().getFragments().get(0);
        page.onClick("rdp_tag", "Remote Desktop", "", true, false);
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("8:480x360:50", pc.next(9).getValue());
        // The socket stays open so the stream can go on until the interval change below closes it.
        Socket socket = Shots.send(Shots.frame(Shots.jpeg(48, 36)));
        final ImageView imageView = viewer.findViewById(R.id.imageView);
        // Waits for a bitmap exactly 48 wide, so a placeholder drawable doesn't end the wait.
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return imageView.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth() == 48;
            }
        });

        // A click is a lift within 100 ms of real time: tap more than once so a slow moment can't lose it
        for (int i = 0; i < 3; i++) {
            long now = SystemClock.uptimeMillis();
            // Down and up 10 ms apart at (400, 240): 400/800 = 0.5 and 240/480 = 0.5.
            imageView.dispatchTouchEvent(touch(now, now, ACTION_DOWN, 400, 240));
            imageView.dispatchTouchEvent(touch(now, now + 10, ACTION_UP, 400, 240));
        }
        assertEquals("0.5,0.5", pc.next(47).getValue());
        shadowOf(viewer).clickMenuItem(R.id.zoomIn);
        pc.next(50);
        shadowOf(viewer).clickMenuItem(R.id.zoomOut);
        pc.next(51);
        shadowOf(viewer).clickMenuItem(R.id.showDesktop);
        pc.next(52);
        // Opening the keyboard and appending to keyView sends the typed text as its own message.
        shadowOf(viewer).clickMenuItem(R.id.keyboard);
        ((EditText) viewer.findViewById(R.id.keyView)).append("a");
        assertEquals("a", pc.next(7).getValue());

        shadowOf(viewer).clickMenuItem(R.id.interval);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The interval typed here replaces the 50 in the next request value.
        dialog.getInputEditText().setText("150");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        socket.close();
        assertEquals("8:480x360:150", Shots.request(pc));
        Shots.send(Shots.frame(Shots.jpeg(48, 36))).close();
    }

    /** Drag, long press, double tap, two-finger move and three-finger scroll, as RemoteDesktop.onTouch maps them. */
    @Test
    public void touchesMapToRdpMessages() throws Exception {
        Pc pc = Shots.pc();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built from a plain Activity with the two trailing arguments null, so only onTouch and
        // its messages are exercised, not the viewer.
        RemoteDesktop rdp = new RemoteDesktop(activity, new Device("PC", Pc.IP), null, null);
        rdp.setIp(Pc.IP);

        long t = SystemClock.uptimeMillis();
        rdp.onTouch(touch(t, t, ACTION_DOWN, 400, 240));
        // Sleeping 110 ms in real time holds the finger past the 100 ms tap window, so the move
        // that follows counts as a drag.
        Thread.sleep(110);
        rdp.onTouch(touch(t, t + 10, ACTION_MOVE, 600, 240));
        rdp.onTouch(touch(t, t + 20, ACTION_UP, 600, 240));
        // 600/800 = 0.75 and 240/480 = 0.5; the drag yields three messages, two carrying the end
        // point and the last one with an empty value.
        assertEquals("0.75,0.5", pc.next(43).getValue());
        assertEquals("0.75,0.5", pc.next(45).getValue());
        assertEquals("", pc.next(44).getValue());

        t = SystemClock.uptimeMillis();
        rdp.onTouch(touch(t, t, ACTION_DOWN, 200, 120));
        // Advancing the main looper by one second lets the delayed long-press check run before the
        // lift.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        rdp.onTouch(touch(t, t + 1000, ACTION_UP, 200, 120));
        // (200, 120) maps to 200/800 = 0.25 and 120/480 = 0.25.
        assertEquals("0.25,0.25", pc.next(48).getValue());

        t = SystemClock.uptimeMillis();
        rdp.onTouch(touch(t, t, ACTION_DOWN, 400, 240));
        rdp.onTouch(touch(t, t + 10, ACTION_UP, 400, 240));
        // A second tap at the same point 60 ms after the first makes a double tap.
        rdp.onTouch(touch(t + 60, t + 60, ACTION_DOWN, 400, 240));
        rdp.onTouch(touch(t + 60, t + 70, ACTION_UP, 400, 240));
        assertEquals("0.5,0.5", pc.next(49).getValue());

        // two fingers: a release first, then relative moves; rightwards is positive x; the finger
        // left after the other lifts moves and presses nothing
        t = SystemClock.uptimeMillis();
        rdp.onTouch(touch(t, t, ACTION_DOWN, 100, 100));
        // The pointer index sits in the action's bits from 8 upward, so ACTION_POINTER_DOWN | (1
        // << 8) means the second finger went down; both pointers' coordinates are passed.
        rdp.onTouch(touch(t, t, ACTION_POINTER_DOWN | (1 << 8), 100, 100, 300, 100));
        // Both fingers move 80 pixels right and none down, so the relative x sent is positive and
        // y is 0.0.
        rdp.onTouch(touch(t, t + 10, ACTION_MOVE, 180, 100, 380, 100));
        rdp.onTouch(touch(t, t + 20, ACTION_POINTER_UP | (1 << 8), 180, 100, 380, 100));
        Thread.sleep(110);
        // After the second finger lifts and 110 ms pass, the remaining finger moves and lifts; the
        // reads below show that this sends nothing.
        rdp.onTouch(touch(t, t + 30, ACTION_MOVE, 380, 100));
        rdp.onTouch(touch(t, t + 40, ACTION_UP, 380, 100));
        // zoomIn sends its own message, which works as a marker: anything the lone finger sent
        // would arrive before it.
        rdp.zoomIn();
        pc.next(44);
        String[] move = pc.next(46).getValue().split(",");
        assertTrue(Float.parseFloat(move[0]) > 0);
        assertEquals("0.0", move[1]);
        Operation after = null;
        // pc.read may time out before the marker arrives; each timeout is retried, up to 100
        // times.
        for (int i = 0; after == null && i < 100; i++)
            try {
                after = pc.read();
            } catch (SocketTimeoutException wait) {
            }
        // The first message after the two-finger move is the zoom's, so the lone finger sent
        // neither a move nor a click.
        assertEquals(50, after.getType());

        // three fingers moving down scroll with a positive amount
        t = SystemClock.uptimeMillis();
        rdp.onTouch(touch(t, t, ACTION_DOWN, 100, 100));
        rdp.onTouch(touch(t, t, ACTION_POINTER_DOWN | (1 << 8), 100, 100, 200, 100));
        rdp.onTouch(touch(t, t, ACTION_POINTER_DOWN | (2 << 8), 100, 100, 200, 100, 300, 100));
        // All three fingers move 48 pixels down together.
        rdp.onTouch(touch(t, t + 10, ACTION_MOVE, 100, 148, 200, 148, 300, 148));
        assertTrue(Integer.parseInt(pc.next(8).getValue()) > 0);
    }

    /**
     * Builds a multi-pointer touchscreen event from x,y pairs. Pointer ids run from 0 to count-1,
     * so each id equals its index, and an odd trailing value is ignored.
     */
    private static MotionEvent touch(long down, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The arguments after coords are meta state, button state, x and y precision, device id,
        // edge flags, source and flags.
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
