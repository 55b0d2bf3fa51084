package com.renbeno.lazymouse2.Tools.Mouse;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.UdpConnection;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KeyBoard extends UdpConnection {
    public static String BACK_SPACE = "{BACKSPACE}";
    public static String ENTER = "{ENTER}";
    private Mouse mouse;
    /**
     * One thread for every keyboard's keys, so fast keystrokes leave in the order they were typed.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    public KeyBoard(String ip) {
        super(ip,false);
    }

    public KeyBoard(String ip, boolean debug) {
        super(ip,debug);
    }

    /**
     * Sends one key off the calling thread, after the keys sent before it.
     */
    public void sendKey(final String key) {
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                write(Operation.Types.KEYBOARD, key);
            }
        });
    }
}
