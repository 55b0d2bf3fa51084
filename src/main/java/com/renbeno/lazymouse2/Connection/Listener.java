/*
 * Receives UDP operations on a background thread and routes them: auto-keyboard text goes to the
 * mouse, and device announcements and connection-state values go to the scanner. One shared
 * instance is created when the class loads, and its inherited constructor binds the shared receive
 * socket. Callers set the mouse and scanner, then call start. updatePC sends to an explicit
 * address on its own thread.
 */
package com.renbeno.lazymouse2.Connection;

import android.content.Context;

import com.renbeno.lazymouse2.Connection.Scanning.Scanner;
import com.renbeno.lazymouse2.Tools.Image.ImageReader;
import com.renbeno.lazymouse2.Tools.Mouse.Mouse;

public class Listener extends UdpConnection {

    private static final Listener ourInstance = new Listener();
    private static boolean isWorking;
    public Mouse mouse;
    public Scanner scanner;
    public ImageReader imageReader;
    private Context context;

    private Listener() {

    }

    /**
     * Keeps the application context instead of the one passed in, so this long-lived singleton
     * does not hold on to an activity.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setScanner(Scanner scanner) {
        this.scanner = scanner;
    }

    public void setMouse(Mouse mouse) {
        this.mouse = mouse;
    }

    public static Listener getInstance() {
        return ourInstance;
    }

    public void updatePC(final String ip) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the three-argument write because this instance never calls setIp, so
                    // the shared default packet may be unset; send failures are swallowed.
                    write(Operation.Types.AUTO_UPDATE, "", ip);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    public void start() {
        // The static flag makes repeated calls start only one listening thread.
        if (!isWorking) {
            isWorking = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listen();
                }

            }).start();
        }
    }

    private void listen() {
        while (isWorking) {
            Operation op;
            try {
                op = read();
                switch (op.getType()) {
                    case Operation.Types.AUTO_KEYBOARD:
                        mouse.autoKeyboard(op.getValue());
                        break;
                    case Operation.Types.PC_DECLERATION:
                        if (scanner != null) {
                            scanner.onDeviceFound(op.getValue());
                        }
                        break;

                    case Operation.Types.CONNECTION:
                        if (scanner != null) {
                            scanner.onConnectionChange(op.getValue());
                        }

                        break;
                }
            } catch (Exception e) {
                // Any failure in read or in a handler lands here, including an unparsable type
                // prefix; the one-second pause stops the loop from spinning before it reads again.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
