/*
 * Finds desktop servers on the phone's Wi-Fi subnet and runs the connection handshake with one of
 * them over UDP, using UdpConnection's send and receive plumbing. searchForDevices works out the
 * subnet and repeats a broadcast declaration until stopSearching is called. Replies arrive in
 * onDeviceFound, which reports servers on the same subnet as Device objects. connect and
 * tryPinCode send requests to one server, and onConnectionChange relays its answers to the
 * DeviceConnectingListener on the handler's thread.
 */
package com.renbeno.lazymouse2.Connection.Scanning;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renbeno.lazymouse2.Connection.Operation;
import com.renbeno.lazymouse2.Connection.UdpConnection;
import com.renbeno.lazymouse2.Helper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;

public class Scanner extends UdpConnection {
    private static final String TAG = "UDPScanner";
    private DeviceFoundListener deviceFoundListener;
    private DeviceConnectingListener deviceConnectingListener;
    private String baseIp;
    private boolean isSearching;
    private Context context;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the Scanner.
     */
    private Handler handler;
    private String myIp;

    public void setDeviceFoundListener(DeviceFoundListener deviceFoundListener) {
        this.deviceFoundListener = deviceFoundListener;
    }

    public void setDeviceConnectingListener(DeviceConnectingListener deviceConnectingListener) {
        this.deviceConnectingListener = deviceConnectingListener;
    }

    public Scanner(Context context) {
        this.context = context;
        handler = new Handler();
    }

    /**
     * The Wi-Fi address int holds the first octet in its lowest byte, hence the shifts: 0x0500A8C0
     * gives 192.168.0.5. If a digit parse throws, myIp holds only the characters appended before
     * it.
     */
    private String getBaseIp() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // Digits are reparsed with the default locale's number format
        StringBuilder ipString = new StringBuilder();
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        try {
            String ip = String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                    (ipAddress & 0xFF),
                    (ipAddress >> 8 & 0xFF),
                    (ipAddress >> 16 & 0xFF),
                    (ipAddress >> 24 & 0xFF));
            for (int i = 0; i < ip.length(); i++) {
                char c = ip.charAt(i);
                if (c == '.')
                    ipString.append(c);
                else
                    ipString.append(numberFormat.parse(c + "").byteValue());
            }

            Helper.log(Log.ERROR, "IP", ip);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        myIp = ipString.toString();
        Helper.log(Log.INFO, TAG, "My ip: " + myIp);
        String networkIp = myIp;
        if (networkIp.equals("0.0.0.0"))
            networkIp = "192.168.43.0";
        String[] parts = networkIp.split("\\.");
        String baseIp = parts[0] + "." + parts[1] + "." + parts[2] + ".";
        Helper.log(Log.INFO, TAG, "Base Ip: " + baseIp);
        return baseIp;
    }

    /**
     * Blocks the calling thread and sends a declaration to the subnet's .255 broadcast address
     * every 5 seconds while isSearching is true, so stopSearching has to come from another thread.
     * The loop exits only after the current sleep ends, and an interrupt does not stop it.
     */
    void searchForDevices(DeviceFoundListener deviceFoundListener) {
        this.deviceFoundListener = deviceFoundListener;
        isSearching = true;
        baseIp = getBaseIp();
        Helper.log(Log.DEBUG, TAG, "Start searching for devices with base ip: " + baseIp);
        setIp(baseIp + "255");
        while (isSearching) {
            write(Operation.Types.MOB_DECLERATION, "0");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Helper.log(Log.INFO, TAG, "Stopped searching");
    }

    boolean isSearching() {
        return isSearching;
    }

    void stopSearching() {
        isSearching = false;
        Helper.log(Log.DEBUG, TAG, "Going to stop searching");
    }

    void connect(Device device, DeviceConnectingListener deviceConnectingListener) {
        this.deviceConnectingListener = deviceConnectingListener;
        if (Helper.convertVersionNumber(device.getServerVersion())
                >= Helper.convertVersionNumber("2.0.0.0"))
            write(Operation.Types.CONNECTION, Operation.Values.ASK_FOR_CONNECT + Build.MODEL + "," +
                    Helper.getVersionCode(context), device.getIp());
        else
            write(Operation.Types.CONNECTION, Operation.Values.ASK_FOR_CONNECT + Build.MODEL, device.getIp());
    }

    void tryPinCode(Device device, String pinCode, DeviceConnectingListener deviceConnectingListener) {
        this.deviceConnectingListener = deviceConnectingListener;
        if (Helper.convertVersionNumber(device.getServerVersion())
                >= Helper.convertVersionNumber("2.0.0.0"))
            write(Operation.Types.PIN_CODE, pinCode + "," + Helper.getVersionCode(context),
                    device.getIp());
        else
            write(Operation.Types.PIN_CODE, pinCode, device.getIp());
    }

    @Override
    public void onDeviceFound(String message) {
        String[] firstParts = message.split("\\?");
        String hostName = firstParts[0];
        String[] ips = firstParts[1].split(",");
        String version = firstParts.length >= 3 ? firstParts[2] : "0.0.0.0";
        String miAndroidVersion = firstParts.length >= 4 ? firstParts[3] : "0.0.0.0";
        String ip = null;
        Helper.log(Log.DEBUG, TAG, "Ips:" + Arrays.toString(ips));
        for (String serverIp : ips) {
            try {
                String[] parts = serverIp.split("\\.");
                String serverBaseIp = parts[0] + "." + parts[1] + "." + parts[2] + ".";
                if (baseIp.equals(serverBaseIp)) {
                    ip = serverIp;
                    break;
                }
            } catch (Exception ignore) {

            }
        }
        Helper.log(Log.DEBUG, TAG, "Device found: " + hostName + "-" + ip);

        // No IP on the subnet, a reply from this phone's own address, or no listener means nothing
        // is reported.
        if (ip != null) {
            if (!ip.equals(myIp) && deviceFoundListener != null) {
                Device device = new Device(hostName, ip);
                device.setServerVersion(version);
                device.setMinAndroidVersion(miAndroidVersion);
                deviceFoundListener.onDeviceFound(device);
            }
        }
    }

    @Override
    public void onConnectionChange(final String value) {
        // Posted to the handler so listener callbacks run on the thread that created the Scanner
        // rather than on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceConnectingListener != null) {
                    // An approval may carry text after a "?", which is passed on as the host name,
                    // and anything past a second "?" is dropped. Other values must match a
                    // constant exactly, and unknown ones are ignored.
                    if (value.startsWith(Operation.Values.CONNECTION_APPROVED)) {
                        if (value.contains("?"))
                            deviceConnectingListener.onConnectionApproved(value.split("\\?")[1]);
                        else
                            deviceConnectingListener.onConnectionApproved(null);
                    } else {
                        switch (value) {
                            case Operation.Values.CONNECTION_CANCELD:
                                deviceConnectingListener.onConnectionCanceled();
                                break;
                            case Operation.Values.CONNECTION_REJECTED:
                                deviceConnectingListener.onConnectionRejected();
                                break;
                            case Operation.Values.REQUIERD_PIN_CODE:
                                deviceConnectingListener.onRequirePinCode();
                                break;
                            case Operation.Values.ASKING_USER:
                                deviceConnectingListener.onAskBeforeConnect();
                                break;
                        }
                    }
                }
            }
        });
    }

    public interface DeviceFoundListener {
        void onDeviceFound(Device newDevice);
    }

    interface DeviceConnectingListener {
        void onConnectionApproved(@Nullable String hostName);

        void onConnectionRejected();

        void onConnectionCanceled();

        void onRequirePinCode();

        void onAskBeforeConnect();
    }
}
