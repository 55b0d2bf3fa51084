/*
 * Holds one decoded message: an integer operation code, its text value and, for received messages,
 * the sender's address. UdpConnection.read builds it from a "type:value" datagram and sets the
 * address, and toString rebuilds that same wire form. The nested Types and Values constants name
 * the codes and the value strings that go on either side of the colon.
 */
package com.renbeno.lazymouse2.Connection;

public final class Operation {
    private int type;
    private String value;
    /**
     * Null until setIp is called; read fills it from the packet, so operations built locally carry
     * no address.
     */
    private String ip;

    public Operation(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Setters are package-private, so only classes in this package can change an operation after
     * construction.
     */
    void setValue(String value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String toString() {
        // Produces the same text that write sends, e.g. type 22 with value "hi" gives "22:hi"; a
        // null value prints as "null".
        return (getType() + ":" + getValue());
    }

    /**
     * Codes travel as the integer before the first colon. read parses that prefix, and Listener's
     * switch compares it against these compile-time constants. The codes are not contiguous, so
     * 11, 37 and 41 decode to no named type.
     */
    public class Types {
        public static final int MOB_DECLERATION = 0;
        public static final int PC_DECLERATION = 1;
        public static final int CONNECTION = 2;
        public static final int PIN_CODE = 3;
        public static final int MOUSE_MOVE = 4;
        public static final int MOUSE_CLICK = 5;
        public static final int AUTO_KEYBOARD = 6;
        public static final int KEYBOARD = 7;
        public static final int SCROLL = 8;
        public static final int IMAGE = 9;
        public static final int READ_FILES = 10;
        public static final int DOWNLOAD_FILE = 12;
        public static final int FILE_SIZE = 13;
        public static final int FILE_COPY = 14;
        public static final int FILE_CUT = 15;
        public static final int FILE_DELETE = 16;
        public static final int FILE_RENAME = 17;
        public static final int TASK_MANGER = 18;
        public static final int PROCESS_KILL = 19;
        public static final int MEDIA_PLAYER = 20;
        public static final int WEB_BROWSER = 21;
        public static final int TEXT = 22;
        public static final int UPLOAD_FILE = 23;
        public static final int OPEN_DOWNLOAD_FOLDER = 24;
        public static final int POWER = 25;
        public static final int POWER_POINT = 26;
        public static final int CLIPBOARD = 27;
        public static final int CLIPBOARD_TYPE = 28;
        public static final int CLIPBOARD_ARRIVED = 29;
        public static final int MOUSE_MOVE_SENSOR = 30;
        public static final int AUDIO_SHARING = 31;
        public static final int SEND_TO_ANOTHER_DEVICE = 32;
        public static final int RECEIVE_FROM_ANOTHER_DEVICE = 33;
        public static final int SEND_TO_ANOTHER_BYTES = 34;
        public static final int SEND_TO_ANOTHER_MAX = 35;
        public static final int SEND_TO_ANOTHER_FILE_ARRIVED = 36;
        public static final int AUTO_UPDATE = 38;
        public static final int GET_FOLDER_FILES_LIST = 39;
        public static final int INFO_ARRIVED = 40;
        public static final int AUDIO_SHARING_START = 42;
        public static final int RDP_HOLD = 43;
        public static final int RDP_RELEASE = 44;
        public static final int RDP_MOVE = 45;
        public static final int RDP_MOVE_AXIS = 46;
        public static final int RDP_CLICK = 47;
        public static final int RDP_RIGHT_CLICK = 48;
        public static final int RDP_DOUBLE_CLICK = 49;
        public static final int RDP_ZOOM_IN = 50;
        public static final int RDP_ZOOM_OUT = 51;
        public static final int SHOW_DESKTOP = 52;
        public static final int FILE_OPEN = 53;
        public static final int FILE_PROP = 54;
        public static final int FOLDER_PROP = 55;
        public static final int FULL_KEYBOARD = 56;
        public static final int TCP_MOUSE = 57;
        /**
         * Not sent by any writer in this code; read returns it locally when a datagram has no
         * colon, paired with the value ASK_FOR_CONNECT.
         */
        public static final int ERROR = 100;
    }

    /**
     * Value strings whose meaning depends on the accompanying type: "0" is LEFT_CLICK, NEXT_SLIDE,
     * SHUT_DOWN, FILE_ARRIVED and others, so a value must always be read together with its type.
     */
    public class Values {
        public static final String UN_ZIPPING = "1";
        public static final String ZIPPING = "2";
        public static final String FILE_ARRIVED = "0";
        public static final String FILE_SENDING = "3";
        public static final String LEFT_CLICK = "0";
        public static final String RIGHT_CLICK = "1";
        public static final String DOUBLE_CLICK = "2";
        public static final String HOLD = "3";
        public static final String RELEASE = "4";
        public static final String NEXT_SLIDE = "0";
        public static final String PREV_SLIDE = "1";
        public static final String SlIDE_SHIOW = "2";
        public static final String CLIPBOARD_IMAGE = "6";
        public static final String SHUT_DOWN = "0";
        public static final String RESTART = "1";
        public static final String SLEEP = "2";
        public static final String ASKING_USER = "6";
        public static final String REQUEST_ARRIVED = "4";
        public static final String LESS_DETAILS = "0";
        public static final String MORE_DETAILS = "1";

        /**
         * use the following to send mob info to pc
         */
        public static final String MIC = "0";
        public static final String WEB_CAM = "3";
        public static final String WEBCAMREALTIME = "4";
        public static final String SCREEN_SHOT_REAL_TIME = "5";
        public static final String SCREENSHOT = "2";
        public static final String RUNNING_AUDIO = "1";
        public static final String REMOTE_CONTROL = "8";
        public static final String LOAD_CAMERAS = "9";
        public static final String DESKTOP_WALLPAPER = "10";

        /**
         * LOAD_AUDIO_SOURCES shares "0" with MIC, so the type decides which one is meant.
         */
        public static final String ASK_FOR_INFO = "7";
        public static final String LOAD_AUDIO_SOURCES = "0";

        /**
         * use the following to Connect to specific pc
         */
        public static final String ASK_FOR_CONNECT = "0";
        public static final String CONNECTION_APPROVED = "1";
        public static final String CONNECTION_CANCELD = "2";
        public static final String CONNECTION_REJECTED = "3";
        public static final String REQUIERD_PIN_CODE = "4";
        /**
         * These connection values are what Listener passes to the scanner when a CONNECTION
         * operation arrives.
         */
        public static final String DISCONNECTED = "5";


    }
}
