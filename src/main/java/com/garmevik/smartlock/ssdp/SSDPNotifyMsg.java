package com.garmevik.smartlock.ssdp;

/**
 * An SSDP NOTIFY (ssdp:alive) message. The nt argument is the whole NT line.
 */
public class SSDPNotifyMsg {
    private String nt;

    public SSDPNotifyMsg(String nt) {
        this.nt = nt;
    }

    @Override
    public String toString() {
        return "NOTIFY * HTTP/1.1\r\n"
                + "HOST: " + SSDPSocket.SSDP_GROUP + ":" + SSDPSocket.SSDP_PORT + "\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + nt + "\r\n"
                + "NTS: ssdp:alive\r\n"
                + "\r\n";
    }
}
