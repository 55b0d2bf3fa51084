package com.renbeno.lazymouse2.Tools.Image;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.Scanning.Device;
import com.renbeno.lazymouse2.Main.ToolActivity;
import com.renbeno.lazymouse2.Pc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Test support for the image tools: the PC's side of the image stream (protocol §16). */
class Shots {
    static final byte[] BEFORE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    static final byte[] AFTER = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    /** A real JPEG of that size. */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The image framed as the PC sends it: markers around its length in ASCII digits. */
    static byte[] frame(byte[] image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(BEFORE, 0, 20);
        byte[] length = String.valueOf(image.length).getBytes();
        out.write(length, 0, length.length);
        out.write(AFTER, 0, 20);
        out.write(image, 0, image.length);
        return out.toByteArray();
    }

    /** Connects back to the app on 19998 and sends these bytes in one write. */
    static Socket send(byte[]... parts) throws IOException {
        Socket socket = Pc.connectBack(19998);
        OutputStream out = socket.getOutputStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts)
            all.write(part);
        out.write(all.toByteArray());
        out.flush();
        return socket;
    }

    /**
     * A new Pc, with the app's shared UDP target set at once, as a connected app has it, not on
     * the thread that each new connection starts for it.
     */
    static Pc pc() {
        Pc pc = new Pc();
        pc.setIp(Pc.IP);
        return pc;
    }

    /** The PC, with the 1280x720 screen that its approval reported. */
    static Device device() {
        Device device = new Device("PC", Pc.IP);
        device.setScreenSize(Device.LazyPoint.fromString("1280x720"));
        return device;
    }

    /** The next image request (9:), running the clock on while the reader restarts. */
    static String request(Pc pc) {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Operation op = pc.read();
                if (op.getType() == 9)
                    return op.getValue();
            } catch (IOException ignore) {
            }
        }
        throw new AssertionError("no new request");
    }

    /** The tool screen that the tile with that tag opens. */
    static ToolActivity tool(String tag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolActivity.class)
                .putExtra("device_key", device()).putExtra("tool_tag_key", tag).putExtra("tool_title_key", tag);
        return Robolectric.buildActivity(ToolActivity.class, intent).setup().get();
    }

    /** Plays the PC's answer to the camera list request (9:9): these names; gives the list dialog. */
    static MaterialDialog cameras(Pc pc, String names) throws IOException {
        if (!"9".equals(pc.next(9).getValue()))
            throw new AssertionError("no camera list request");
        Socket socket = Pc.connectBack(19998);
        socket.getOutputStream().write(names.getBytes());
        socket.close();
        return Pc.until(new Callable<MaterialDialog>() {
            @Override
            public MaterialDialog call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof MaterialDialog ? (MaterialDialog) dialog : null;
            }
        });
    }

    /** Waits until the view shows. */
    static void shows(final View view) {
        Pc.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Taps that row of the dialog's list. */
    static void pick(MaterialDialog dialog, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getRecyclerView().findViewHolderForAdapterPosition(index).itemView.performClick();
    }
}
