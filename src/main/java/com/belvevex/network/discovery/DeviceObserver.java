/*
 * Runs a background thread that listens for UDP datagrams on port 52011 and turns each one into a
 * device report. Each packet is split by PacketParser into typed hex fields. Type 0C gives a name,
 * type 04 an IPv4 address, type 06 with message 03 an admin flag, and any type 13 an extra flag.
 * Name and address go to the listener, and the name's arrival time goes into
 * MeshApplication.meshLastSeen, which NetworkStateReceiver clears. The socket is bound in the
 * constructor and read after startObserving; stopObserving interrupts the thread and closes the
 * socket, so a blocked receive fails and the loop ends.
 */
package com.belvevex.network.discovery;

import android.content.Context;
import android.text.TextUtils;

import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.util.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

/**
 * Desc : discovery device
 */

public class DeviceObserver extends Thread {
    /**
     * Stays null when binding failed, and then receivePacket stops the thread on its first pass.
     */
    private DatagramSocket socket;
    private Context mContext;
    private DeviceObserverListener listener;

    /**
     * A bind failure is only printed here, so the object is still built but observes nothing.
     */
    public DeviceObserver(Context context, DeviceObserverListener listener) {
        this.mContext = context;
        this.listener = listener;
        try {
            bindSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * The socket is created unbound so that address reuse can be switched on before bind. On a
     * bind failure it is closed and nulled before the exception is rethrown, so a later call can
     * try again.
     */
    private void bindSocket() throws SocketException {
        // bind udp port
        if (socket == null || socket.isClosed()) {
            socket = new DatagramSocket(null);
            try {
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(52011));
                socket.setBroadcast(true);
            } catch (SocketException e) {
                socket.close();
                socket = null;
                throw e;
            }
        }
    }

    /**
     * Thread.start may run only once per object, so a stopped observer cannot be restarted; a new
     * one must be built.
     */
    public void startObserving() {
        start();
    }

    @Override
    public void run() {
        // The interrupt flag set by stopObserving is the only way out; an IOException calls
        // stopObserving so the next check breaks.
        while (true) {
            if (isInterrupted()) {
                break;
            }
            try {
                receivePacket();
            } catch (IOException e) {
                this.stopObserving();
                e.printStackTrace();
            }
        }
    }

    /**
     * receive UDP packet
     */
    private void receivePacket() throws IOException {
        // Longer datagrams are cut to 1024 bytes; getData returns the whole buffer, so unused
        // trailing zero bytes reach the parser, which stops at a 00 type.
        byte[] buffer = new byte[1024];
        try {
            DatagramPacket pack = new DatagramPacket(buffer, buffer.length);
            if (socket == null) {
                this.stopObserving();
                return;
            }
            socket.receive(pack);

            // InetAddress.toString gives "host/address"; only a sender whose string is exactly "/"
            // is skipped.
            if (!"/".equalsIgnoreCase(pack.getAddress().toString())) {
                List<PacketField> fieldList = PacketParser.parseFields(pack.getData());
                String name = null, ip = null;

                boolean hasAdminFlag = false;
                boolean hasOtherFieldFlag = false;

                // When a type repeats, the later field overwrites the earlier value.
                for (PacketField field : fieldList) {
                    if ("0C".equals(field.getType())) {
                        name = decodeName(field.getMessage());
                    }

                    if ("04".equals(field.getType())) {
                        ip = decodeIp(field.getMessage());
                    }

                    if ("06".equals(field.getType())) {
                        hasAdminFlag = "03".equals(field.getMessage());
                    }

                    if ("13".equals(field.getType())) {
                        hasOtherFieldFlag = true;
                    }
                }

                // Read once into a local because stopObserving may null the field from another
                // thread while this packet is handled.
                DeviceObserverListener currentListener = listener;
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(ip) && currentListener != null) {
                    currentListener.onDeviceFound(name, ip);

                    if (MeshApplication.getCurrentMeshId().equals(name)) {
                        currentListener.onAdminFlag(hasAdminFlag);
                        currentListener.onExtraFlag(hasOtherFieldFlag);
                    }
                    // Keyed by the decoded name, with the value in epoch milliseconds.
                    if (MeshApplication.meshLastSeen != null) {
                        MeshApplication.meshLastSeen.put(name, System.currentTimeMillis());
                    }
                }
            }

        } catch (SocketTimeoutException e) {
            this.stopObserving();
            LogUtils.error("Receive timed out");
        }
    }

    /**
     * Reads the hex two characters at a time, turns each nonzero byte into the char with that code
     * and drops zero bytes; "41004200" gives "AB". A trailing odd character is ignored.
     */
    public String decodeName(String hex) {
        int length = hex.length();
        int index = 0;

        StringBuilder builder = new StringBuilder();
        StringBuilder converted = new StringBuilder();

        while (index < length - 1) {
            int num = Integer.parseInt(hex.substring(index, index + 2), 16);
            if (num != 0) {
                char character = (char) num;
                builder.append(character);
                converted.append(num);
            }
            index += 2;
        }
        return builder.toString();
    }

    /**
     * The four bytes are in reverse order: "0100A8C0" gives 192.168.0.1. Input shorter than eight
     * characters returns null, so no device is reported.
     */
    private String decodeIp(String hex) {
        String ip = null;
        if (!TextUtils.isEmpty(hex) && hex.length() >= 8) {
            int high0 = Integer.parseInt(hex.substring(0, 2), 16);
            int high1 = Integer.parseInt(hex.substring(2, 4), 16);
            int high2 = Integer.parseInt(hex.substring(4, 6), 16);
            int high3 = Integer.parseInt(hex.substring(6, 8), 16);

            ip = high3 + "." + high2 + "." + high1 + "." + high0;
        } else {
            LogUtils.error("receive ip format error...");
        }
        return ip;
    }

    /**
     * Runs from the observer thread on errors or from any caller. The listener is cleared so a
     * packet still being handled sends no further callbacks.
     */
    public void stopObserving() {
        interrupt();
        listener = null;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Callbacks run on the observer thread, not the UI thread.
     */
    public interface DeviceObserverListener {
        void onDeviceFound(String meshId, String ip);

        void onAdminFlag(boolean isAdmin);

        void onExtraFlag(boolean hasOtherField);
    }

}
