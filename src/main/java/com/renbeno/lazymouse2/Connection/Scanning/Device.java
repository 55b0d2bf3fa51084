/*
 * Holds what the app knows about one desktop server: name, address, versions, screen geometry and
 * connection security settings. Scanner fills a Device from a discovery reply. updateInfo can
 * later refine it from a "<>"-separated info string, and the adapters read it to draw list rows.
 * Identity rests on the IP alone, so equals and hashCode ignore every other field. The nested
 * LazyPoint is a mutable float pair for screen size and DPI that round-trips through a "WxH" text
 * form.
 */
package com.renbeno.lazymouse2.Connection.Scanning;

import android.graphics.PointF;

import java.io.Serializable;

public class Device implements Serializable {
    private String hostName;
    private String ip;
    private String desktopWallpaperPath;
    private String serverVersion;
    private String minAndroidVersion;
    private LazyPoint screenSize;
    private LazyPoint screenDpi;
    private short pinCode;
    private long id;
    /**
     * Holds one of OPEN, PIN_CODE or ASK_BEFORE_CONNECT; the list adapters treat any value other
     * than OPEN as locked.
     */
    private int securityOption;
    public static final int OPEN = 0;
    public static final int PIN_CODE = 1;
    public static final int ASK_BEFORE_CONNECT = 2;


    public Device(String hostName, String ip) {
        this.hostName = hostName;
        this.ip = ip;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }


    public String getDesktopWallpaperPath() {
        return desktopWallpaperPath;
    }

    public void setDesktopWallpaperPath(String desktopWallpaperPath) {
        this.desktopWallpaperPath = desktopWallpaperPath;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getMinAndroidVersion() {
        return minAndroidVersion;
    }

    public void setMinAndroidVersion(String minAndroidVersion) {
        this.minAndroidVersion = minAndroidVersion;
    }

    public LazyPoint getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(LazyPoint screenSize) {
        this.screenSize = screenSize;
    }

    public LazyPoint getScreenDpi() {
        return screenDpi;
    }

    public void setScreenDpi(LazyPoint screenDpi) {
        this.screenDpi = screenDpi;
    }


    public int getSecurityOption() {
        return securityOption;
    }

    public void setSecurityOption(int securityOption) {
        this.securityOption = securityOption;
    }

    public short getPinCode() {
        return pinCode;
    }

    public void setPinCode(short pinCode) {
        this.pinCode = pinCode;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void updateInfo(String info) {
        String[] parts = info.split("<>");
        // split drops trailing empty strings, so an input such as "<>" yields no parts and leaves
        // every field unchanged.
        if (parts.length > 0) {
            // A host name equal to the IP is treated as a placeholder, and only then is the
            // reported name taken.
            hostName = hostName.equals(ip) ? parts[0] : hostName;
            serverVersion = parts.length >= 2 ? parts[1] : "2.0.0.0";
            minAndroidVersion = parts.length >= 3 ? parts[2] : "0";
            screenSize = parts.length >= 5 ? LazyPoint.fromString(parts[4]) : null;
            screenDpi = parts.length >= 6 ? LazyPoint.fromString(parts[5]) : null;
        }
    }

    /**
     * Keyed on the IP to agree with equals, so two Device objects for the same address count as
     * one entry in hash collections.
     */
    @Override
    public int hashCode() {
        return ip.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Device) {
            return ip.equals(((Device) obj).getIp());
        }
        return false;
    }

    public static class LazyPoint implements Serializable {
        private float x;
        private float y;

        private LazyPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Needs exactly one "x" between two numbers. "1920x1080" gives (1920, 1080), and null,
         * "1920" or "1920x" give null. A non-numeric side makes Float.parseFloat throw
         * NumberFormatException.
         */
        public static LazyPoint fromString(String axesString) {
            if (axesString != null && axesString.contains("x")) {
                String[] parts = axesString.split("x");
                if (parts.length == 2) {
                    float x = Float.parseFloat(parts[0]);
                    float y = Float.parseFloat(parts[1]);
                    return new LazyPoint(x, y);
                }
            }
            return null;
        }

        public static LazyPoint fromAxis(float x, float y) {
            return new LazyPoint(x, y);
        }

        public static LazyPoint fromAxis(int x, int y) {
            return new LazyPoint(x, y);
        }

        public static LazyPoint fromPoint(LazyPoint lazyPoint) {
            return new LazyPoint(lazyPoint.x, lazyPoint.y);
        }

        public static LazyPoint fromPoint(PointF point) {
            return new LazyPoint(point.x, point.y);
        }

        public int roundX() {
            return Math.round(x);
        }

        public int roundY() {
            return Math.round(y);
        }

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        /**
         * Prints the float form, e.g. "1920.0x1080.0", which fromString reads back.
         */
        @Override
        public String toString() {
            return x + "x" + y;
        }
    }
}
