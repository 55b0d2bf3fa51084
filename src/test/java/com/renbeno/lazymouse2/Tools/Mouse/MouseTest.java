/*
 * Drives the mouse tool screen under Robolectric and checks what a fake PC receives for each
 * gesture, button, key and tilt. The setup adds an accelerometer to the shadowed sensor service,
 * opens ToolActivity on the mouse tool, keeps its touch pad, and waits for the sender thread with
 * a warm-up drag. Each test feeds input through touch(), which builds multi-pointer MotionEvents,
 * and reads sent values with pc.next(type): 4 for moves, 5 for clicks (0 left, 1 right, 2 double,
 * 3 press, 4 release), 7 for keys, 8 for scrolls and 30 for air moves. Timing rules are driven
 * with idle(), which runs the main looper's clock, and with Thread.sleep where real time has to
 * pass.
 */
package com.renbeno.lazymouse2.Tools.Mouse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renbeno.lazymouse2.Connection.Listener;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.Pc;
import com.renbeno.lazymouse2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;
import info.hoang8f.widget.FButton;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MouseTest {
    /** ACTION_POINTER_UP of the first finger (the plain one lifts the second). */
    private static final int FIRST_UP = -1;
    private Pc pc;
    private ActivityController<ToolActivity> controller;
    private ToolActivity screen;
    private View pad;
    /**
     * Time of the latest ACTION_DOWN; touch() passes it as the down time of every event until the
     * next ACTION_DOWN, so a whole gesture shares one.
     */
    private long down;

    @Before
    public void openMouse() {
        pc = new Pc();
        Context app = RuntimeEnvironment.getApplication();
        // The accelerometer has to exist before the activity starts, so the screen and the air
        // test can find one to listen to.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent intent = new Intent(app, ToolActivity.class)
                .putExtra(ToolActivity.DEVICE_KEY, new Device("PC", Pc.IP))
                .putExtra(ToolActivity.TOOL_TAG_KEY, "mouse_tag");
        // setup() takes the activity through create, start and resume; the controller is kept so
        // the air test can pause, stop and restart it.
        controller = Robolectric.buildActivity(ToolActivity.class, intent).setup();
        screen = controller.get();
        pad = screen.findViewById(R.id.touchView);
        // Mouse's sender thread starts on its own: a drag gets through once it runs
        pc.next(4, new Runnable() {
            @Override
            public void run() {
                touch(ACTION_DOWN, 10, 10);
                touch(ACTION_MOVE, 50, 10);
                touch(ACTION_UP, 50, 10);
            }
        });
    }

    /** J09: drags move, taps and the buttons click, a still long touch or left press holds. */
    @Test
    public void touchpadMovesClicksAndHolds() throws Exception {
        touch(ACTION_DOWN, 10, 10);
        touch(ACTION_MOVE, 310, 10);
        // 300 dp x sensitivity 10 x acceleration, capped at 5
        assertEquals("15000.0,0.0", pc.next(4).getValue());
        touch(ACTION_UP, 310, 10);
        // A tap then 500 ms of looper time gives a single left click, 0; the idle lets any wait
        // for a second tap run out first.
        tap(100, 100);
        idle(500);
        assertEquals("0", pc.next(5).getValue());
        // Two taps 100 ms apart on the looper clock make one double click, 2, rather than two 0s.
        tap(100, 100);
        idle(100);
        tap(100, 100);
        idle(500);
        assertEquals("2", pc.next(5).getValue());
        // The right button sends 1 at once, with no idle needed.
        screen.findViewById(R.id.rClick).performClick();
        assertEquals("1", pc.next(5).getValue());

        // The move goes nowhere, so no 4 is expected; after 1100 ms of looper time the still touch
        // becomes a press, 3, and lifting it sends the release, 4.
        touch(ACTION_DOWN, 100, 100);
        Thread.sleep(5);
        touch(ACTION_MOVE, 100, 100);
        idle(1100);
        assertEquals("3", pc.next(5).getValue());
        touch(ACTION_UP, 100, 100);
        assertEquals("4", pc.next(5).getValue());

        // A long click on the left button also presses, 3, and shows the button in its shadow
        // colour; the next click releases, 4, and the button turns white again.
        FButton left = screen.findViewById(R.id.lClick);
        left.performLongClick();
        assertEquals("3", pc.next(5).getValue());
        assertEquals(left.getShadowColor(), left.getButtonColor());
        left.performClick();
        idle(200);
        assertEquals("4", pc.next(5).getValue());
        assertEquals(Color.WHITE, left.getButtonColor());
    }

    /** J09 rules: taps and second fingers count as clicks within 150 ms; two fingers scroll. */
    @Test
    public void clickTimingAndScroll() throws Exception {
        // Thread.sleep passes real time, which idle() does not, and these waits are what make the
        // touches slower than the 150 ms click limit.
        touch(ACTION_DOWN, 100, 100);
        Thread.sleep(200);
        touch(ACTION_UP, 100, 100);
        idle(500);
        // A second finger held 200 ms is likewise too slow to count as a click.
        touch(ACTION_DOWN, 100, 100);
        touch(ACTION_POINTER_DOWN, 100, 100, 200, 100);
        Thread.sleep(200);
        touch(ACTION_POINTER_UP, 100, 100, 200, 100);
        touch(ACTION_UP, 100, 100);
        View left = screen.findViewById(R.id.lClick);
        left.performClick();
        idle(100);
        left.performClick();
        idle(200);
        // neither slow touch clicked: the double click comes first
        assertEquals("2", pc.next(5).getValue());

        // Both fingers move 3 px down together, a scroll; lifting the second finger straight after
        // is a quick second-finger tap, so a right click, 1, follows the scroll.
        touch(ACTION_DOWN, 100, 100);
        touch(ACTION_POINTER_DOWN, 100, 100, 200, 100);
        touch(ACTION_MOVE, 100, 103, 200, 103);
        touch(ACTION_POINTER_UP, 100, 103, 200, 103);
        // 3 dp x sensitivity 10 x scroll speed 5, turned over
        assertEquals("-150", pc.next(8).getValue());
        assertEquals("1", pc.next(5).getValue());
        // a second finger comes, the first lifts: the pointer goes on from the second, no jump
        touch(ACTION_POINTER_DOWN, 100, 103, 300, 100);
        touch(FIRST_UP, 100, 103, 300, 100);
        touch(ACTION_MOVE, 300, 101);
        assertTrue(pc.next(4).getValue().startsWith("0.0,"));
    }

    /** J09: the arrow slides the tools panel up; its pro tile only shows the pro dialog; Back closes it. */
    @Test
    public void toolsPanel() {
        // The panel is the tools view's parent; while hidden it is shifted down by the tools
        // height, and the 500 ms idles let each slide finish.
        View tools = screen.findViewById(R.id.tools);
        View panel = (View) tools.getParent();
        idle(500);
        assertEquals(tools.getHeight(), panel.getTranslationY(), 0);
        screen.findViewById(R.id.showTools).performClick();
        idle(500);
        assertEquals(0, panel.getTranslationY(), 0);
        RecyclerView list = screen.findViewById(R.id.toolsView);
        // The first tile is the pro one: it must open a SweetAlertDialog and start no activity.
        list.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertNull(shadowOf(screen).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();
        // Back with the panel open only slides it down again; the screen must stay open.
        screen.onBackPressed();
        idle(500);
        assertFalse(screen.isFinishing());
        assertEquals(tools.getHeight(), panel.getTranslationY(), 0);
    }

    /** J10: the keyboard menu item and the PC's 6:true / 6:false open and close the phone keyboard. */
    @Test
    public void typesWithThePhoneKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(screen).clickMenuItem(R.id.keyboard);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        EditText text = screen.findViewById(R.id.KeyBoardView);
        // Typed text and the Delete and Enter keys each reach the PC as a type 7 message.
        text.append("hi");
        assertEquals("i", pc.next(7).getValue());
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("{BACKSPACE}", pc.next(7).getValue());
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("{ENTER}", pc.next(7).getValue());

        // The listener is started so the 6: replies from the fake PC reach the screen;
        // waitKeyboard then polls until the keyboard's shown state matches.
        Listener.getInstance().start();
        Pc.reply(6, "false");
        waitKeyboard(keyboard, false);
        Pc.reply(6, "true");
        waitKeyboard(keyboard, true);
    }

    /** J11: while the air button is held, tilts move the pointer (30:), signs per the invert settings. */
    @Test
    public void airMouseWhileHeld() {
        SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        View air = screen.findViewById(R.id.btnAirController);
        air.performLongClick();
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Tilt of 2, 4, 10 on x, y, z: with default settings the moves are 2 x 10 x 0.5 = 10 and 4
        // x 10 x 0.5 = 20.
        SensorEvent tilt = SensorEventBuilder.newBuilder(accelerometer, new float[]{2, 4, 10}).build();
        shadowOf(sensors).sendSensorEventToListeners(tilt);
        // axis x Z x 0.5
        assertEquals("10.0,20.0", pc.next(30).getValue());
        // A plain click releases the air button, which must unregister the sensor listener.
        air.performClick();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // With invert_x off, x flips to -10.0 while y stays 20.0; commit() writes the setting
        // before the next hold reads it.
        PreferenceManager.getDefaultSharedPreferences(screen).edit()
                .putBoolean(screen.getString(R.string.invert_x_key), false).commit();
        air.performLongClick();
        shadowOf(sensors).sendSensorEventToListeners(tilt);
        assertEquals("-10.0,20.0", pc.next(30).getValue());
        // no samples while the screen is stopped; back on it, air control goes on
        controller.pause().stop();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // Restarting and resuming must register the listener again, since the air button is still
        // held.
        controller.restart().resume();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
    }

    /**
     * Blocks through Pc.until until the soft keyboard's shown state equals visible.
     */
    private void waitKeyboard(final InputMethodManager keyboard, final boolean visible) {
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(keyboard).isSoftInputVisible() == visible;
            }
        });
    }

    /**
     * Down and up at one point with no looper time between them.
     */
    private void tap(float x, float y) {
        touch(ACTION_DOWN, x, y);
        touch(ACTION_UP, x, y);
    }

    /**
     * Builds one MotionEvent from x, y pairs, one pair per pointer with ids from 0, and dispatches
     * it to the pad. Pointer actions get index 1, the second finger, while FIRST_UP becomes
     * ACTION_POINTER_UP with index 0; for example touch(ACTION_POINTER_DOWN, 100, 100, 200, 100)
     * sends two pointers with the one at 200,100 going down.
     */
    private void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == ACTION_DOWN)
            down = now;
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == FIRST_UP)
            action = ACTION_POINTER_UP;
        else if (action == ACTION_POINTER_DOWN || action == ACTION_POINTER_UP)
            action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The remaining obtain arguments give zero meta and button state, precision 1, and zero
        // device, edge flags, source and flags.
        pad.dispatchTouchEvent(MotionEvent.obtain(down, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Runs the main looper for ms of its clock, firing any delayed tasks that fall due in that
     * time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
