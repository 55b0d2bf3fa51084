/*
 * Sends and receives "type:value" text over UDP on a fixed port. Every instance shares one receive
 * socket bound to PORT, one sender socket on a system-chosen port and one default outgoing packet,
 * so setIp or setTimeOut on any instance affects all of them. Construction calls setUp to open the
 * sockets. write without an address needs setIp to have run first, while the three-argument write
 * builds its own packet. read blocks for one datagram and decodes it into an Operation.
 */
package com.renbeno.lazymouse2.Connection;

import android.util.Log;

import com.renbeno.lazymouse2.Helper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

public abstract class UdpConnection {
    /**
     * Any message will be sent from one device to any device in the same network
     * the socket used for any kind of connection or sending and receiving messages
     */
    private static final String TAG = "MSender";
    public static final short PORT = 19998;
    /**
     * Static, so every subclass instance reads from the same socket, and a rebind in setTimeOut is
     * seen by the next read anywhere.
     */
    private static DatagramSocket reciver;
    private static DatagramSocket sender;
    /**
     * Default destination shared by all instances; whichever setIp ran last decides where
     * write(type, value) sends.
     */
    private static DatagramPacket sendingPacket;
    private static DatagramPacket recivedPacket;
    private String Ip;
    private boolean isBroadCast;

    public String getIp() {
        return Ip;
    }

    public UdpConnection() {
        isBroadCast = true;
        setUp();
        if (sender != null) {
            try {
                sender.setBroadcast(isBroadCast);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
    }

    public UdpConnection(final String ip, boolean isBroadCast) {
        Helper.log(Log.INFO, TAG, "Instance from: " + getClass().getName());
        this.isBroadCast = isBroadCast;
        setUp();
        if (sender != null) {
            try {
                sender.setBroadcast(isBroadCast);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        // Address resolution runs on its own thread, so the constructor returns before
        // sendingPacket exists and an early write(type, value) returns false.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                setIp(ip);
            }
        });
        t.start();
        t.setName("Setting ip");
    }

    public void setIp(String Ip) {
        this.Ip = Ip;
        try {
            InetAddress address = InetAddress.getByName(this.Ip);
            Helper.log(Log.INFO, TAG, "InetAddress:" + address);
            // The 1024-byte buffer is only a placeholder; write replaces it with setData before
            // each send.
            byte[] b = new byte[1024];
            sendingPacket = new DatagramPacket(b, b.length, address, PORT);
            Helper.log(Log.INFO, TAG, "setIp packet ip " + sendingPacket.getAddress());
        } catch (UnknownHostException e) {
            Helper.log(Log.ERROR, TAG, "Error Setting IP " + e.getMessage());
        }
    }

    public void setUp() {
        try {
            if (reciver == null) {
                reciver = new DatagramSocket(PORT);
                reciver.setBroadcast(false);
            } else if (!(reciver.isConnected()) || reciver.isClosed()) {
                reciver = new DatagramSocket(PORT);
                reciver.setBroadcast(false);
            }

        } catch (SocketException e) {
            e.printStackTrace();

        }
        try {
            if (sender == null) {
                sender = new DatagramSocket();
                sender.setBroadcast(isBroadCast);
            }
        } catch (SocketException e) {

        }

    }

    public void setTimeOut(int ms) {
        try {
            // Closing first frees PORT for the new bind. A read blocked on the old socket then
            // throws, and later reads throw an IOException once ms milliseconds pass with no
            // datagram.
            reciver.close();
            reciver = new DatagramSocket(PORT);
            reciver.setBroadcast(false);
            reciver.setSoTimeout(ms);
        } catch (SocketException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    public byte[] getBytes(String msg) {
        return msg.getBytes(Charset.forName("UTF-8"));
    }

    public String getString(byte[] bytes) {
        // drop the trailing zero padding of the receive buffer
        int i = bytes.length;
        // Stops at the last nonzero byte, e.g. "6:abc" in a 1024-byte buffer gives length 5. A
        // payload that ends in real zero bytes loses them too, and an all-zero buffer gives an
        // empty string.
        while (i > 0 && bytes[i - 1] == 0) {
            --i;
        }
        byte[] copy = new byte[i];
        System.arraycopy(bytes, 0, copy, 0, i);
        return new String(copy, Charset.forName("UTF-8"));
    }

    public boolean write(int type, String value) {
        try {
            if (sendingPacket == null)
                return false;
            if (sender == null) {
                setUp();
            }
            String valueToWrite = type + ":" + value;
            byte[] buffer = getBytes(valueToWrite);
            // setData replaces both the buffer and the length, so the packet sends exactly the
            // encoded bytes to the address fixed by setIp.
            sendingPacket.setData(buffer);
            sender.send(sendingPacket);
            Helper.log(Log.DEBUG, TAG, "Sending: " + valueToWrite + " To Ip: " + sendingPacket.getAddress().getHostAddress());
        } catch (IOException e) {
            Helper.log(Log.ERROR, TAG, "Sending message Error: " + e.getMessage());
            return false;
        }
        return true;
    }

    public boolean write(final Operation operation) {
        return write(operation.getType(), operation.getValue());
    }

    public boolean write(int type, String value, String ip) {
        try {
            if (sender == null) {
                setUp();
            }
            String valueToSend = type + ":" + value;
            byte[] buffer = getBytes(valueToSend);
            // A fresh local packet, so this overload leaves the shared default destination
            // untouched; an unresolvable ip raises UnknownHostException, an IOException, and the
            // method returns false.
            DatagramPacket sendingPacket = new DatagramPacket(buffer, 0, buffer.length, InetAddress.getByName(ip), PORT);
            Helper.log(Log.DEBUG, TAG, "IP From Packet: " + sendingPacket.getAddress());
            sender.send(sendingPacket);
            Helper.log(Log.DEBUG, TAG, "Sending: " + valueToSend + "To Ip: " + ip);
        } catch (IOException e) {
            Helper.log(Log.ERROR, TAG, "Sending message Error: " + e.getMessage());

            return false;
        }
        return true;
    }

    public Operation read() throws IOException {
        // A new zeroed buffer on each call lets getString find the end of the payload; datagrams
        // over 1024 bytes are cut to fit.
        byte[] message = new byte[1024];
        recivedPacket = new DatagramPacket(message, message.length);
        reciver.receive(recivedPacket);
        int length = reciver.getReceiveBufferSize();
        String reservedMessage = getString(message);
        if (reservedMessage.contains(":")) {
            // Only the first colon separates the type, and the remaining colons are restored, e.g.
            // "22:a:b" gives type 22 and value "a:b". split drops trailing empty pieces, so "22:"
            // gives an empty value and "22:a:" gives "a".
            String[] splited = reservedMessage.split(":");
            String realMessage = "";
            for (int i = 1; i < splited.length; i++) {
                String whole = splited[i];
                if (i >= 2) {
                    realMessage += ":";
                }
                realMessage += whole;
            }
            // A non-numeric prefix throws NumberFormatException, which is unchecked and reaches
            // the caller.
            Operation operation = new Operation(Integer.parseInt(splited[0]), realMessage);
            String ip = "";

            try {
                ip = recivedPacket.getAddress().getHostAddress();
            } catch (NullPointerException e) {

            }
            operation.setIp(ip);
            return operation;
        } else {
            // Datagrams without a colon come back as ERROR with no sender address instead of
            // throwing.
            return new Operation(Operation.Types.ERROR, Operation.Values.ASK_FOR_CONNECT);
        }
    }

    /**
     * Empty hooks for subclasses to override; nothing in this class calls them.
     */
    public void onDeviceFound(String message) {
    }

    public void onConnectionChange(String value) {
    }

}
