/*
 * Exercises two ways of getting a PC picture onto the phone: the capture-camera tile on the main
 * screen, and the receiver activities that answer another app's IMAGE_CAPTURE intent. Each flow
 * keeps one order. It builds the activity and obtains pc. It answers the device picker with pickPc
 * when a receiver asked for one, then plays the PC's reply through shoot or Shots. Only after
 * waiting on the ImageView with drawn does it assert on files, result codes and intents. Output
 * and saved files live under the directory held in external.
 */
package com.renbeno.lazymouse2.Tools.Image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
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

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private final File external = Environment.getExternalStorageDirectory();

    /** J20: the capture-camera tile shoots a webcam picture into a dialog that saves it to Lazy WebCams and shares it. */
    @Test
    public void quickCaptureSavesAndShares() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("device_extra", new Device("PC", Pc.IP));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Pc pc = Shots.pc();
        // Fragment index 2 is the tools page that handles the capture_camera tag here.
        ToolsFragment page = (ToolsFragment) main.getSupportFragmentManager().getFragments().get(2);
        page.onClick("capture_camera", "Capture Camera", "", true, false);
        // The intent the main activity started is replayed to build the dialog, because
        // Robolectric records started activities instead of launching them.
        CaptureDialogActivity dialog = Robolectric.buildActivity(CaptureDialogActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        byte[] jpeg = shoot(pc);
        Pc.until(drawn((ImageView) dialog.findViewById(R.id.shot)));

        // The saved file must match the received JPEG byte for byte, so saving keeps the bytes as
        // they arrived.
        dialog.onSaveClick(null);
        assertArrayEquals(jpeg, Files.readAllBytes(new File(external, "Lazy Mouse/Lazy WebCams").listFiles()[0].toPath()));
        dialog.onShareClick(null);
        // The real share intent is read from the EXTRA_INTENT extra of the started one, where a
        // chooser carries it.
        Intent share = shadowOf(dialog).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("bmp.jpeg", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        dialog.onCancelClick(null);
        assertTrue(dialog.isFinishing());
    }

    /** J24: another app's IMAGE_CAPTURE picks a PC, takes its webcam shot into the output file, and Done returns OK. */
    @Test
    public void cameraForAnotherAppWritesTheOutput() throws Exception {
        // Exactly two activities in this app must answer ACTION_IMAGE_CAPTURE.
        assertEquals(2, RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0).size());
        File output = new File(external, "photo.jpg");
        CameraReceiver receiver = capture(CameraReceiver.class, Uri.fromFile(output));
        Pc pc = Shots.pc();
        pickPc(receiver);
        byte[] jpeg = shoot(pc);
        View done = receiver.findViewById(R.id.done);
        Shots.shows(done);
        // The file named by EXTRA_OUTPUT holds the webcam JPEG unchanged, and it already exists
        // before Done is pressed.
        assertArrayEquals(jpeg, Files.readAllBytes(output.toPath()));
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(receiver).getResultCode());
        assertTrue(receiver.isFinishing());
    }

    /** An output path that resolves into the app's own data is refused: the screenshot shows, but no file and no Done. */
    @Test
    public void outputInsideTheAppDataIsRefused() throws Exception {
        File data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        // relativize gives a path of .. segments leading from the external directory to
        // filesDir/photo.jpg. Joined back onto external, the output URI starts inside external
        // storage yet resolves into the app's own files.
        File output = new File(external, external.toPath().relativize(data.toPath()).toString());
        ScreenshotReceiver receiver = capture(ScreenshotReceiver.class, Uri.fromFile(output));
        Pc pc = Shots.pc();
        pickPc(receiver);
        // Unlike shoot, the screenshot receiver expects request value 2:480x360:50 and shows no
        // camera list.
        assertEquals("2:480x360:50", pc.next(9).getValue());
        Shots.send(Shots.frame(Shots.jpeg(40, 30))).close();
        Pc.until(drawn((ImageView) receiver.findViewById(R.id.shot)));
        assertEquals(View.GONE, receiver.findViewById(R.id.done).getVisibility());
        // Neither Done nor the target file appears, even though the picture was drawn.
        assertFalse(data.exists());
    }

    /** J24 without an output path: Done returns a 64x64 thumbnail of the screenshot as "data". */
    @Test
    public void withoutOutputDoneReturnsAThumbnail() throws Exception {
        // A null Uri still puts an EXTRA_OUTPUT key into the intent, only with no value.
        ScreenshotReceiver receiver = capture(ScreenshotReceiver.class, null);
        Pc pc = Shots.pc();
        pickPc(receiver);
        pc.next(9);
        Shots.send(Shots.frame(Shots.jpeg(40, 30))).close();
        View done = receiver.findViewById(R.id.done);
        Shots.shows(done);
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(receiver).getResultCode());
        // The picture is 40x30, so a width of 64 shows the thumbnail is scaled to 64 wide rather
        // than kept at 40.
        assertEquals(64, ((Bitmap) shadowOf(receiver).getResultIntent().getParcelableExtra("data")).getWidth());
    }

    /**
     * Builds the receiver from an explicit IMAGE_CAPTURE intent, so output reaches it as another
     * app would pass it.
     */
    private static <T extends AppCompatActivity> T capture(Class<T> receiver, Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                .setClass(RuntimeEnvironment.getApplication(), receiver);
        return Robolectric.buildActivity(receiver, intent).setup().get();
    }

    /** The scanner that the receiver opened answers with the PC, as ScannerActivity does. */
    private static void pickPc(Activity receiver) {
        // Takes the scanner request the receiver started for a result and answers it at once with
        // the PC device.
        Intent scanner = shadowOf(receiver).getNextStartedActivityForResult().intent;
        shadowOf(receiver).receiveResult(scanner, Activity.RESULT_OK,
                new Intent("device_action").putExtra("device_key", new Device("PC", Pc.IP)));
    }

    /** Plays the PC's side of a webcam shot: the camera list, then the picture of the first camera. */
    private static byte[] shoot(Pc pc) throws Exception {
        // Pressing the positive button picks the first listed camera; the 0 in the request matches
        // it, as 1 does for the second camera in ScreenCameraTest.
        Shots.cameras(pc, "Webcam\n").getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("3:480x360:0:100", pc.next(9).getValue());
        byte[] jpeg = Shots.jpeg(40, 30);
        // The socket closes right after sending, so this one frame is all the receiving side gets.
        Shots.send(Shots.frame(jpeg)).close();
        return jpeg;
    }

    /**
     * Wait condition: true once the view has any drawable, whatever its size.
     */
    private static Callable<Boolean> drawn(final ImageView view) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() != null;
            }
        };
    }
}
