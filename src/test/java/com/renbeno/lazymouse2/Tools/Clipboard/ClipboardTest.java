/*
 * Drives the clipboard tool end to end under Robolectric. Each case taps the clipboard tile, takes
 * the app's type-27 request on the simulated Pc, and writes an answer back over a new connection.
 * It then checks what the app does with that answer: a text answer must open a dialog that copies
 * and shares the text, and the other headers must start an activity or end in a single toast.
 * openHome builds MainActivity before creating the Pc, and pcAnswers relies on both being ready.
 */
package com.renbeno.lazymouse2.Tools.Clipboard;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Main.MainActivity;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.Main.ToolsFragment;
import com.renbeno.lazymouse2.Pc;
import com.renbeno.lazymouse2.R;
import com.renbeno.lazymouse2.Tools.Image.CaptureDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    /**
     * The trailing newline is part of the expected text, so the dialog, the clipboard and the
     * share intent must all keep the body after the header line unchanged, line breaks included.
     */
    private static final String TEXT = "hello\nworld\n";
    private Pc pc;
    private MainActivity main;

    @Before
    public void openHome() {
        Pc.allowStorage();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("device_extra", new Device("PC", Pc.IP));
        // setup() takes the activity through create, start and resume, so its fragments exist
        // before pcAnswers looks them up.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // after the home screen, which starts the app's Listener on the same socket
        pc = new Pc();
    }

    /** J41: text on the PC clipboard is shown, copied to the phone's clipboard and shared. */
    @Test
    public void textIsShownCopiedAndShared() throws Exception {
        pcAnswers("text\n" + TEXT);
        // The callable gives null until the newest dialog is a MaterialDialog, so an earlier
        // dialog of another kind is not taken for the clipboard one.
        MaterialDialog dialog = (MaterialDialog) Pc.until(new Callable<Dialog>() {
            @Override
            public Dialog call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest instanceof MaterialDialog ? latest : null;
            }
        });
        assertEquals(TEXT, dialog.getContentView().getText().toString());
        // The positive button copies: the next two asserts read the clipboard's first item and the
        // latest toast.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.cpd), ShadowToast.getTextOfLatestToast());
        // The negative button shares: the started intent carries the share intent under
        // EXTRA_INTENT, as a chooser intent does, and that inner intent holds the text.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(TEXT, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J41 header cases: image, files, no file, an unknown header, nothing copied. */
    @Test
    public void headerCases() throws Exception {
        // An image header followed by a size line must start CaptureDialogActivity with type_key
        // 3.
        pcAnswers("image\n1920x1080\n");
        Intent capture = started();
        assertEquals(CaptureDialogActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals(3, capture.getIntExtra("type_key", -1));

        // Robolectric only records started intents, so the explorer ToolActivity is built from the
        // recorded intent by hand, and its looper is idled so the row for a.txt can appear.
        pcAnswers("files\nC:\\a.txt<>a.txt<><>true<>false<>1024\n");
        Intent files = started();
        ToolActivity explorer = Robolectric.buildActivity(ToolActivity.class, files).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(Pc.find(explorer.getWindow().getDecorView(), "a.txt"));

        // These three answers are a files header with no lines, an unknown header and an empty
        // answer. Together they must show exactly one toast, copy_some_first, start no activity
        // and open no MaterialDialog.
        pcAnswers("files\n");
        pcAnswers("other\nx\n");
        pcAnswers("");
        // Waiting for the toast lets the app handle the three answers before the negative checks
        // run.
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.copy_some_first).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** The clipboard tile; the PC gets 27:, connects back and writes its answer. */
    private void pcAnswers(String answer) throws Exception {
        // The fragment at index 1 must be the ToolsFragment holding the clipboard tile, or the
        // cast fails.
        ToolsFragment page = (ToolsFragment) main.getSupportFragmentManager().getFragments().get(1);
        page.onClick("clipboard", "Clipboard", "", true, false);
        // The request is taken before connecting back, so the answer reaches the app only after it
        // has asked.
        pc.next(27);
        Socket socket = Pc.connectBack(19998);
        OutputStream out = socket.getOutputStream();
        out.write(answer.getBytes("UTF-8"));
        socket.close();
    }

    /**
     * Each call takes one intent off Robolectric's queue of started activities, so the two calls
     * in headerCases get the capture intent and then the explorer intent, in that order.
     */
    private Intent started() {
        return Pc.until(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(main).getNextStartedActivity();
            }
        });
    }
}
