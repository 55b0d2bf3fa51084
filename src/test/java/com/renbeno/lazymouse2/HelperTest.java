/*
 * Checks the static helpers in Helper and the connect-first hand-off between a tool screen and
 * MainActivity, each test under Robolectric. The version tests show that convertVersionNumber
 * gives numbers that order like versions, compared part by part. The file name tests split a name
 * at its last dot, and the size test shows the text produced for byte counts. The last test
 * follows the waiting tool tag through a static field on ToolsFragment, from the tool's dialog to
 * MainActivity's scanner result.
 */
package com.renbeno.lazymouse2;

import android.app.Activity;
import android.content.Intent;

import com.renbeno.lazymouse2.Connection.Scanning.ScannerActivity;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.ToolsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.renbeno.lazymouse2.Helper.convertVersionNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void versionsOrderLikeTheirParts() {
        assertTrue(convertVersionNumber("1.9.9.9") < convertVersionNumber("2.0.0.0"));
        // Parts compare as numbers, not as text: 10 beats 9 in the last part.
        assertTrue(convertVersionNumber("2.0.0.10") > convertVersionNumber("2.0.0.9"));
        assertTrue(convertVersionNumber("10.0") > convertVersionNumber("9.9.9.9"));
        assertEquals(convertVersionNumber("2.0.0.0"), convertVersionNumber("2"));
        // Null converts to 0, the same value as "0".
        assertEquals(0, convertVersionNumber(null));
        assertEquals(0, convertVersionNumber("0"));
    }

    @Test
    public void fileNamesSplitAtTheLastDot() {
        // Only the last dot splits the name, so "a.b" stays whole as the base name.
        assertEquals("mp3", Helper.getExtension("a.b.mp3"));
        assertEquals("a.b", Helper.getNameWithoutExt("a.b.mp3"));
        // A name with no dot has an empty extension and keeps its whole name.
        assertEquals("", Helper.getExtension("README"));
        assertEquals("README", Helper.getNameWithoutExt("README"));
    }

    @Test
    public void readableSizes() {
        // Zero has no unit; 1258291 bytes divided by 1024 twice is about 1.19999, shown as "1.2
        // MB".
        assertEquals("0", Helper.getReadableBuffer(0));
        assertEquals("512 B", Helper.getReadableBuffer(512));
        assertEquals("1 KB", Helper.getReadableBuffer(1024));
        assertEquals("1.2 MB", Helper.getReadableBuffer(1258291));
    }

    /** "Connect first" from a tool screen: the tool waits, MainActivity comes back and connects. */
    @Test
    public void connectFirstFromAToolScreen() {
        // MainActivity is stopped before the tool opens, so its restart is what must take up the
        // waiting tag.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.pause().stop();
        Activity tool = Robolectric.buildActivity(Activity.class).setup().get();
        Helper.askUserToConnect(tool, null, "camera_tag", "Camera");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // The tag lives in a static field, so it outlives the tool screen that set it.
        assertEquals("camera_tag", ToolsFragment.afterConnectTag);
        Intent back = shadowOf(tool).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // On its return MainActivity sees the waiting tag and starts ScannerActivity for result.
        home.restart().resume();
        ShadowActivity.IntentForResult scan = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // A cancelled scan clears the tag, so a later return opens no tool.
        shadowOf(home.get()).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertNull(ToolsFragment.afterConnectTag);
    }
}
