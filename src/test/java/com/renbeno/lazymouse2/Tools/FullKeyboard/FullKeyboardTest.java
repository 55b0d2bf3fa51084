/*
 * Drives the full keyboard screen under Robolectric and checks, line by line over a socket
 * connected to port 19998, which key names reach the other side. One test presses plain, modifier,
 * Arabic-layout and held keys. The other destroys a first screen while it waits and shows that a
 * second screen can still be reached. Each test builds the activity with open() before calling
 * pc.next(56) and connecting, and key() searches the activity held in screen.
 */
package com.renbeno.lazymouse2.Tools.FullKeyboard;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.Pc;
import com.renbeno.lazymouse2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullKeyboardTest {
    private ToolActivity screen;

    /** J12 (pro, from its screen behind the gate): 56:, the PC connects back, one key per line. */
    @Test
    public void sendsKeysOverTcp() throws Exception {
        Pc pc = new Pc();
        screen = open().get();
        pc.next(56);
        Socket socket = Pc.connectBack(19998);
        BufferedReader lines = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        // Each click is expected to yield exactly one line, so every readLine below pairs with the
        // click just above it.
        key("q").performClick();
        assertEquals("q", lines.readLine());
        Button shift = (Button) key("Shift");
        shift.performClick();
        assertEquals("Shift", lines.readLine());
        // Shift toggles: the first click turns its text white, the second turns it back to black,
        // and both clicks still send a line.
        assertEquals(Color.WHITE, shift.getCurrentTextColor());
        shift.performClick();
        assertEquals("Shift", lines.readLine());
        assertEquals(Color.BLACK, shift.getCurrentTextColor());
        View windows = screen.findViewById(R.id.gridlayout).findViewWithTag("Windows");
        windows.performClick();
        assertEquals("Windows", lines.readLine());
        assertEquals(R.drawable.key_button_pressed, shadowOf(windows.getBackground()).getCreatedFromResId());

        screen.findViewById(R.id.langAR).performClick();
        // With the Arabic layout on, the key's label holds both letters split by a newline, yet
        // the line sent is the Latin one.
        key("ض\nq").performClick();
        assertEquals("q", lines.readLine());
        screen.findViewById(R.id.langEN).performClick();
        View a = key("a");
        // a modifier does not repeat; a held key does every 100 ms until it is let go
        shift.performLongClick();
        a.performLongClick();
        assertEquals("a", lines.readLine());
        assertEquals("a", lines.readLine());
        // The lift ends the repeat; this MotionEvent.obtain takes down time, event time, action,
        // x, y and meta state.
        a.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        socket.close();
    }

    /** Leaving the keyboard while it waits for the PC frees the port: the next one connects. */
    @Test
    public void leavingFreesThePort() throws Exception {
        Pc pc = new Pc();
        ActivityController<ToolActivity> first = open();
        pc.next(56);
        first.pause().stop().destroy();
        screen = open().get();
        pc.next(56);
        Socket socket = Pc.connectBack(19998);
        // Bounds readLine to 10 seconds, so a key that never arrives fails with a timeout instead
        // of blocking the test.
        socket.setSoTimeout(10000);
        key("q").performClick();
        assertEquals("q", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        socket.close();
    }

    private static ActivityController<ToolActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolActivity.class)
                .putExtra(ToolActivity.DEVICE_KEY, new Device("PC", Pc.IP))
                .putExtra(ToolActivity.TOOL_TAG_KEY, "full_keyboard_tag");
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // on return.
        return Robolectric.buildActivity(ToolActivity.class, intent).setup();
    }

    private View key(String label) {
        return Pc.find(screen.findViewById(R.id.gridlayout), label);
    }
}
