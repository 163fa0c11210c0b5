/*
 * Plain holder for one gateway's server, password, four lock serial numbers and Zigbee channel.
 */
package com.garmevik.smartlock.data;

public class GatewayItem {
    public int id;
    public String server;
    public String password;
    public String lock_sn1;
    public String lock_sn2;
    public String lock_sn3;
    public String lock_sn4;
    public int zigbee_channel;
}
