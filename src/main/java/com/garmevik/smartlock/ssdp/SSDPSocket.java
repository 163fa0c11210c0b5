package com.garmevik.smartlock.ssdp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends SSDP messages to the multicast group, or to the address that the system property
 * smartlock.ssdp names.
 */
public class SSDPSocket {
    public static final String SSDP_GROUP = "239.255.255.250";
    public static final int SSDP_PORT = 1900;

    public void send(String msg) throws IOException {
        byte[] data = msg.getBytes("UTF-8");
        InetAddress address = InetAddress.getByName(System.getProperty("smartlock.ssdp", SSDP_GROUP));
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(new DatagramPacket(data, data.length, address, SSDP_PORT));
        } finally {
            socket.close();
        }
    }
}
