package com.renbeno.lazymouse2.Tools.Mouse;

import com.renbeno.lazymouse2.Connection.UdpConnection;

public class KeyBoard extends UdpConnection {
    public static String BACK_SPACE = "{BACKSPACE}";
    public static String ENTER = "{ENTER}";
    private Mouse mouse;

    public KeyBoard(String ip) {
        super(ip,false);
    }

    public KeyBoard(String ip, boolean debug) {
        super(ip,debug);
    }

    /**
     * Sends one key on a new thread, so every call starts its own thread and the order of fast
     * keystrokes is not guaranteed.
     */
    public void sendKey(final String key) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                write(7, key);
            }
        }).start();
    }
}
