package com.renbeno.lazymouse2;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbeno.lazymouse2.Connection.Listener;
import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.UdpConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the PC, played in process on loopback. The app sends to the PC at 127.0.0.1, so
 * its requests land on its own UDP socket (port 19998): an instance stops the app's Listener
 * thread and reads them there. Replies go to 127.0.0.1:19998 as the PC sends them; connect-backs
 * are TCP connections to the app's server sockets on 127.0.0.1.
 */
public class Pc extends UdpConnection {
    public static final String IP = "127.0.0.1";

    /** Stops the app's Listener so that this PC reads what the app sends. */
    public Pc() {
        try {
            Field working = Listener.class.getDeclaredField("isWorking");
            working.setAccessible(true);
            working.set(null, false);
            setTimeOut(100);
            // A Listener thread still receiving keeps the port until it wakes up: bind again then.
            Field receiver = UdpConnection.class.getDeclaredField("reciver");
            receiver.setAccessible(true);
            while (((DatagramSocket) receiver.get(null)).isClosed()) {
                Thread.sleep(10);
                setTimeOut(100);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The phone's Wi-Fi address: loopback, so scans and replies stay on this machine. */
    public static void wifi() throws IOException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(IP));
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The user has allowed the app the storage it asks for (MainActivity asks on start). */
    public static void allowStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The next message of that type the app sent, running the main looper while it waits. */
    public Operation next(int type) {
        return next(type, null);
    }

    /**
     * Repeats the action until the app sends a message of that type, then drops what else it sent
     * meanwhile: the app's sender threads start on their own and drop what comes before they run.
     */
    public Operation next(int type, Runnable action) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (action != null)
                action.run();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Operation op = read();
                if (op.getType() == type) {
                    if (action != null)
                        try {
                            while (true)
                                read();
                        } catch (SocketTimeoutException drained) {
                        }
                    return op;
                }
            } catch (SocketTimeoutException ignore) {
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app sent no " + type + ": message");
    }

    /** A UDP message from the PC to the app. */
    public static void reply(int type, String value) {
        new Pc.Sender().write(type, value, IP);
    }

    /** Connects to the app's server socket on that port, as the PC does after a request. */
    public static Socket connectBack(final int port) {
        return until(new Callable<Socket>() {
            @Override
            public Socket call() {
                try {
                    return new Socket(IP, port);
                } catch (IOException e) {
                    return null;
                }
            }
        });
    }

    /** Runs the main looper until the call gives a non-null, non-false value (10 s at most). */
    public static <T> T until(Callable<T> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value))
                    return value;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
        return null;
    }

    /** The view under root that shows that text, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static class Sender extends UdpConnection {
    }
}
