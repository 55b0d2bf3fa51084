/*
 * Covers the screen-sharing and webcam tools end to end. It checks the Options dialog that starts
 * a live or single shot and the ImageViewer that requests and decodes pictures. It also checks
 * saving and sharing, the saved-shots list, how frames are cut from the stream, and how a reset
 * connection ends a shot. Most tests keep one order: get pc from Shots, open a tool or a viewer,
 * check the request value read from pc, then send JPEG frames and wait on the view. The viewer and
 * shows helpers are package-visible, so other tests can open a viewer directly and wait for a
 * picture of a given width.
 */
package com.renbeno.lazymouse2.Tools.Image;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Helper;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.Pc;
import com.renbeno.lazymouse2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A 1920x1080 phone; the PC of Shots.device() has a 1280x720 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class ScreenCameraTest {
    /**
     * Folder that saving writes to and that the saved-shots list reads.
     */
    private final File shots = new File(Environment.getExternalStorageDirectory(), "Lazy Mouse/Lazy ScreenShots");

    /** J18: the screen tile's Options offer Live (9:5 at the second size that fits both screens); the resolution menu restarts it. */
    @Test
    public void screenGoesLiveAndChangesResolution() throws Exception {
        Pc pc = Shots.pc();
        ToolActivity tool = Shots.tool("screen_sharing_tag");
        View fab = tool.findViewById(R.id.fab);
        Shots.shows(fab);
        fab.performClick();
        // Index 1 of the Options dialog starts the live stream, while index 0 in the webcam test
        // leads to the camera list.
        Shots.pick((MaterialDialog) ShadowDialog.getLatestDialog(), 1);
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class,
                shadowOf(tool).getNextStartedActivity()).setup().get();
        assertEquals("5:480x360:50", pc.next(9).getValue());
        Socket socket = Shots.send(Shots.frame(Shots.jpeg(40, 30)));
        // A width of 40 shows that the 40x30 frame just sent was decoded.
        shows(viewer, 40);
        // J22: a live frame is saved re-encoded
        shadowOf(viewer).clickMenuItem(R.id.save);
        // Exactly one file means the live frame was written once.
        assertEquals(1, shots.list().length);

        shadowOf(viewer).clickMenuItem(R.id.res);
        MaterialDialog resolutions = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Four resolutions are offered; index 3 is 720p, which becomes 1280x720 in the next
        // request.
        assertEquals("[240p (SD), 360p, 480p, 720p (Half HD)]", resolutions.getItems().toString());
        Shots.pick(resolutions, 3);
        socket.close();
        assertEquals("5:1280x720:50", Shots.request(pc));
        Shots.send().close();
    }

    /** J19: the webcam lists the PC's cameras (9:9), then shoots the chosen one at the phone's largest size (9:3). */
    @Test
    public void webcamShootsTheChosenCamera() throws Exception {
        Pc pc = Shots.pc();
        ToolActivity tool = Shots.tool("camera_tag");
        View fab = tool.findViewById(R.id.fab);
        Shots.shows(fab);
        fab.performClick();
        Shots.pick((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        final ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class,
                shadowOf(tool).getNextStartedActivity()).setup().get();
        MaterialDialog cameras = Shots.cameras(pc, "Front\nBack\n");
        assertEquals("[Front, Back]", cameras.getItems().toString());
        // Choosing Back at index 1 puts 1 in the request, and 1920x1080 is the phone's own size
        // from the config qualifier.
        Shots.pick(cameras, 1);
        cameras.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("3:1920x1080:1:100", pc.next(9).getValue());
        Shots.send(Shots.frame(Shots.jpeg(40, 30))).close();
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable() != null;
            }
        });
    }

    /** J22: a shot (9:2, at the largest size the PC has) is shared from a copy; leaving unsaved asks, and Save keeps it, or says it failed. */
    @Test
    public void leavingAnUnsavedShotOffersToSaveIt() throws Exception {
        Pc pc = Shots.pc();
        // A single shot rather than live, so the request carries 1280x720, the PC's full screen
        // size.
        ImageViewer viewer = viewer(1, false);
        assertEquals("2:1280x720:50", pc.next(9).getValue());
        byte[] jpeg = Shots.jpeg(40, 30);
        Shots.send(Shots.frame(jpeg)).close();
        // Before any save, the received picture is copied unchanged to bmp.jpeg at the storage
        // root for sharing.
        final File shared = new File(Environment.getExternalStorageDirectory(), "bmp.jpeg");
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shared.exists();
            }
        });
        assertArrayEquals(jpeg, Files.readAllBytes(shared.toPath()));

        // Going back with an unsaved shot doesn't finish; it opens a question dialog first.
        viewer.onBackPressed();
        SweetAlertDialog question = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.if_u_wen_back_u_will_lose_shot),
                ((TextView) question.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        File folder = shots.getParentFile();
        // A plain file named Lazy Mouse blocks creating the Lazy ScreenShots folder under it, so
        // the first Save fails and the viewer stays open.
        assertTrue(folder.createNewFile());
        question.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals(viewer.getString(R.string.failed),
                ((TextView) question.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        assertFalse(viewer.isFinishing());
        assertTrue(folder.delete());
        // With the blocking file gone, confirming again writes the shot unchanged into the folder.
        question.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertArrayEquals(jpeg, Files.readAllBytes(shots.listFiles()[0].toPath()));
        // A third confirm finishes the viewer.
        question.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(viewer.isFinishing());
    }

    /** J21: saved shots list newest first; a row opens, shares, and deletes after a confirm; the last gone, the empty state. */
    @Test
    public void savedShotsOpenShareAndDelete() throws Exception {
        assertTrue(shots.mkdirs());
        File old = new File(shots, "1.jpeg"), recent = new File(shots, "2.jpeg"), middle = new File(shots, "3.jpeg");
        Files.write(old.toPath(), Shots.jpeg(40, 30));
        Files.write(recent.toPath(), Shots.jpeg(40, 30));
        Files.write(middle.toPath(), Shots.jpeg(40, 30));
        // old is set to 1000 ms and middle to one hour after the epoch, while recent keeps its
        // write time, so newest first gives 2.jpeg, 3.jpeg, 1.jpeg.
        assertTrue(old.setLastModified(1000));
        assertTrue(middle.setLastModified(3600000));
        ToolActivity tool = Shots.tool("screen_sharing_tag");
        final RecyclerView list = tool.findViewById(R.id.recycler_view);
        // Waiting for position 1 makes sure more than one row is laid out before rows are read.
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && list.findViewHolderForAdapterPosition(1) != null;
            }
        });
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.performClick();
        Intent open = shadowOf(tool).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("2.jpeg", open.getData().getLastPathSegment());
        row.findViewById(R.id.share).performClick();
        Intent share = shadowOf(tool).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("2.jpeg", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // Each pass deletes whatever is at position 0 and confirms it, so three passes empty the
        // folder.
        for (int i = 0; i < 3; i++) {
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
            SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(tool.getString(R.string.wont_be_able),
                    ((TextView) confirm.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
            confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
            assertEquals(tool.getString(R.string.deleted),
                    ((TextView) confirm.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
            // the rows below the deleted one move up
            if (i == 0)
                assertEquals(Helper.getDate(old.lastModified(), "dd/MM/yyyy hh:mm"), ((TextView) list
                        .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.date)).getText().toString());
        }
        // The files themselves are gone, not only the rows.
        assertEquals(0, shots.list().length);
        final View fab = tool.findViewById(R.id.fab);
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The empty state hides the list and shows the button.
                return fab.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE;
            }
        });
        // pulling the list down reads the folder again; the list changes on the main thread only
        Files.write(old.toPath(), Shots.jpeg(40, 30));
        ((ImageFragment) tool.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        // About one second of checks (50 × 20 ms) runs while the test holds the main thread. The
        // count must stay 0, so the folder read must hand its result to the main thread rather
        // than change the adapter from its own thread.
        for (int i = 0; i < 50; i++) {
            assertEquals(0, list.getAdapter().getItemCount());
            Thread.sleep(20);
        }
        // The single file written before the refresh must then appear as the only row.
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1;
            }
        });
    }

    /** Frames are found by their markers, whatever comes before; frames in one read all show, and one that can't be decoded is skipped. */
    @Test
    public void liveFramesAreCutByMarkersAndLength() throws Exception {
        Pc pc = Shots.pc();
        ImageViewer viewer = viewer(1, true);
        pc.next(9);
        // Makes BitmapFactory fail on bytes that are not a real image, so the 7,7,7 frame really
        // can't be decoded.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Sent in one go: three stray bytes before any frame, a 40-wide picture, an undecodable
        // frame and a 20-wide picture.
        Socket socket = Shots.send(new byte[]{7, 7, 7}, Shots.frame(Shots.jpeg(40, 30)), Shots.frame(new byte[]{7, 7, 7}),
                Shots.frame(Shots.jpeg(20, 10)));
        // Seeing width 20 proves that the frames after the bad one were still cut out and shown.
        shows(viewer, 20);
        socket.close();
    }

    /** A connection that the PC resets before any picture ends the shot: the viewer goes back. */
    @Test
    public void aResetConnectionClosesTheViewer() throws Exception {
        Pc pc = Shots.pc();
        final ImageViewer viewer = viewer(1, false);
        pc.next(9);
        Socket socket = Pc.connectBack(19998);
        Thread.sleep(200);
        // Linger on with a zero timeout makes close send a TCP reset instead of an orderly close.
        socket.setSoLinger(true, 0);
        socket.close();
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return viewer.isFinishing();
            }
        });
    }

    /**
     * Opens a viewer with no tool screen; type and live go straight into the intent extras.
     */
    static ImageViewer viewer(int type, boolean live) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class)
                .putExtra("device_key", Shots.device()).putExtra("type_key", type).putExtra("real_time_key", live);
        return Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
    }

    /** Waits until the viewer shows a picture of that width. */
    static void shows(ImageViewer viewer, final int width) {
        final ImageView view = viewer.findViewById(R.id.imageView);
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only a bitmap of the exact width counts, so an earlier picture of another size
                // doesn't end the wait.
                return view.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
            }
        });
    }
}
