/*
 * Holds the settings of one wireless network entry: node serial, SSID, encryption code, password,
 * VLAN and isolation values, an index and a create value. It is Serializable so it can be passed
 * whole, for example in a Bundle. Its twelve fields are exposed only through getters and setters
 * that store values unchecked. toString lists all twelve in declaration order.
 */
package com.belvevex.network.entity.app;

import java.io.Serializable;

public class WirelessEntity implements Serializable {


    private String NodeSn;
    /**
     * Disable, ConfStatus and the other int fields default to 0 until set; their codes are not
     * interpreted anywhere in this class.
     */
    private int Disable;
    private int ConfStatus;
    private String Ssid;
    private int Encrypt;
    private String Password;
    private int VlanEnable;
    /**
     * Vlanid is stored independently of VlanEnable, and no setter keeps the two consistent with
     * each other.
     */
    private int Vlanid;
    private int SsidIsolate;
    private int StaIsolate;
    private int Index;
    /**
     * No serialVersionUID is declared, so changing the field list changes the computed serial
     * version and breaks deserializing older instances.
     */
    private int Create;

    public String getSsid() {
        return Ssid;
    }

    public void setSsid(String ssid) {
        Ssid = ssid;
    }

    public int getEncrypt() {
        return Encrypt;
    }

    public void setEncrypt(int encrypt) {
        Encrypt = encrypt;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public int getVlanid() {
        return Vlanid;
    }

    public void setVlanid(int vlanid) {
        Vlanid = vlanid;
    }

    public int getSsidIsolate() {
        return SsidIsolate;
    }

    public void setSsidIsolate(int ssidIsolate) {
        SsidIsolate = ssidIsolate;
    }

    public int getStaIsolate() {
        return StaIsolate;
    }

    public void setStaIsolate(int staIsolate) {
        StaIsolate = staIsolate;
    }

    public int getIndex() {
        return Index;
    }

    public void setIndex(int index) {
        Index = index;
    }

    public int getCreate() {
        return Create;
    }

    public void setCreate(int create) {
        Create = create;
    }

    public int getVlanEnable() {
        return VlanEnable;
    }

    public void setVlanEnable(int vlanEnable) {
        VlanEnable = vlanEnable;
    }

    public String getNodeSn() {
        return NodeSn;
    }

    public void setNodeSn(String nodeSn) {
        NodeSn = nodeSn;
    }

    public int getDisable() {
        return Disable;
    }

    public void setDisable(int disable) {
        Disable = disable;
    }

    public int getConfStatus() {
        return ConfStatus;
    }

    public void setConfStatus(int confStatus) {
        ConfStatus = confStatus;
    }

    @Override
    public String toString() {
        // Field order follows the declarations, not the getter order. Numbers print bare, and
        // strings are quoted, so a null string shows as 'null'.
        return "WirelessEntity{" +
                "NodeSn='" + NodeSn + '\'' +
                ", Disable=" + Disable +
                ", ConfStatus=" + ConfStatus +
                ", Ssid='" + Ssid + '\'' +
                ", Encrypt=" + Encrypt +
                ", Password='" + Password + '\'' +
                ", VlanEnable=" + VlanEnable +
                ", Vlanid=" + Vlanid +
                ", SsidIsolate=" + SsidIsolate +
                ", StaIsolate=" + StaIsolate +
                ", Index=" + Index +
                ", Create=" + Create +
                '}';
    }
}
