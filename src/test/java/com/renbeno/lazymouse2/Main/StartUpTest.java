/*
 * Follows the start-up screens under Robolectric. On the first run WelcomeActivity closes into the
 * tutorial, and its Go button starts the scanner, which pairs with the PC from the Pc helper;
 * MainActivity then starts with the device. Later runs, with pref_first_time set to false, stay on
 * WelcomeActivity. There Install opens the intro, and Connect turns a saved row id into a device
 * for MainActivity. MainActivity also offers a PC update when the server version is older. leave()
 * stops any scanner screen a test started, so no scan runs on into the next test.
 */
package com.renbeno.lazymouse2.Main;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Connection.Scanning.ScannerActivity;
import com.renbeno.lazymouse2.Connection.Scanning.ScannerTest;
import com.renbeno.lazymouse2.Pc;
import com.renbeno.lazymouse2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @After
    public void leave() {
        ScannerTest.leaveAll();
    }

    /** J01: the tutorial's 3 pages, Go, the scanner pairs, MainActivity gets the device. */
    @Test
    public void firstRun() throws Exception {
        // The scanner needs the Pc helper's network set up before the scanner screen starts.
        Pc.wifi();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // On a first run WelcomeActivity finishes at once; the tutorial is built from the intent
        // it started.
        assertTrue(welcome.isFinishing());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Go becomes visible on the last page, index 2 of the 3.
        pager.setCurrentItem(2);
        View go = tutorial.findViewById(R.id.go);
        assertEquals(View.VISIBLE, go.getVisibility());
        go.performClick();

        ShadowActivity.IntentForResult scan = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(0, scan.requestCode);
        // The scanner screen is really built from the tutorial's intent, then it discovers the PC,
        // the first row is tapped, and reply "1" approves the pairing.
        ScannerActivity scanner = ScannerTest.start(scan.intent).get();
        ScannerTest.tap(ScannerTest.discover(scanner, ScannerTest.PC), 0);
        ScannerTest.approve(scanner, "1");
        // Robolectric does not pass results between separately built activities, so the scanner's
        // result is handed to the tutorial here.
        shadowOf(tutorial).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Intent main = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("127.0.0.2", ((Device) main.getSerializableExtra("device_extra")).getIp());
        // CLEAR_TASK drops the tutorial from the task, so Back cannot return to it.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // the next start shows the welcome screen
        assertFalse(Robolectric.buildActivity(WelcomeActivity.class).setup().get().isFinishing());
    }

    /** J02: Install opens the intro; Connect with a saved PC's id (unknown ids do nothing). */
    @Test
    public void welcomeInstallAndConnect() {
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.install).performClick();
        assertEquals(IntroActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        long id = ScannerTest.save("Office", Pc.IP, Device.PIN_CODE, null);
        Intent scan = connect(welcome);
        // id + 1 matches no row, so no activity starts.
        shadowOf(welcome).receiveResult(scan, Activity.RESULT_OK, new Intent("device_id_action").putExtra("device_id_key", id + 1));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        shadowOf(welcome).receiveResult(scan, Activity.RESULT_OK, new Intent("device_id_action").putExtra("device_id_key", id));
        Device device = (Device) shadowOf(welcome).getNextStartedActivity().getSerializableExtra("device_extra");
        assertEquals("Office", device.getHostName());
        assertEquals(id, device.getId());
        // The device read from the row keeps its name, id and PIN_CODE security.
        assertEquals(Device.PIN_CODE, device.getSecurityOption());
    }

    /** J03: the four intro slides; Done returns RESULT_OK. */
    @Test
    public void introDone() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager slides = intro.findViewById(R.id.view_pager);
        // Done is pressed on the last slide, index 3.
        assertEquals(4, slides.getAdapter().getCount());
        slides.setCurrentItem(3);
        intro.findViewById(R.id.done).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }

    /** J07: after connecting to an old PC program, MainActivity offers the update; yes sends 38:. */
    @Test
    public void updatePromptAfterConnecting() {
        WelcomeActivity welcome = welcome();
        Device device = new Device("PC", Pc.IP);
        device.setServerVersion("1.5.0.0");
        shadowOf(welcome).receiveResult(connect(welcome), Activity.RESULT_OK, new Intent("device_action").putExtra("device_key", device));
        // the welcome screen closes as MainActivity starts in a fresh task: the prompt is not its own
        assertNull(ShadowDialog.getLatestDialog());
        // MainActivity is built from the intent the welcome screen started, and the prompt appears
        // during its setup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        Pc pc = new Pc();
        SweetAlertDialog prompt = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The dialog's context wraps MainActivity, so the prompt belongs to it.
        assertSame(main, ((ContextWrapper) prompt.getContext()).getBaseContext());
        assertEquals(main.getString(R.string.update_pc), ((TextView) prompt.findViewById(R.id.title_text)).getText().toString());
        prompt.findViewById(R.id.confirm_button).performClick();
        // Confirming sends command 38 with an empty value.
        assertEquals("", pc.next(38).getValue());
    }

    private static WelcomeActivity welcome() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes the preference before WelcomeActivity is built, so the screen stays open
        // instead of closing into the tutorial.
        prefs.edit().putBoolean("pref_first_time", false).commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertFalse(welcome.isFinishing());
        return welcome;
    }

    /** Presses Connect; returns the scanner's intent, started for result 0. */
    private static Intent connect(WelcomeActivity welcome) {
        welcome.findViewById(R.id.connect).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(0, scan.requestCode);
        // Both of Robolectric's start queues are drained, so later getNextStartedActivity checks
        // see only new starts.
        assertEquals(ScannerActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        return scan.intent;
    }
}
