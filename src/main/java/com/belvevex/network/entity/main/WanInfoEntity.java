/*
 * Holds one WAN-port setting as plain mutable fields: an on/off flag, a protocol code, static
 * addressing, a DNS choice with main and backup servers, PPPoE login data, and a VLAN flag with
 * its ID. Every getter and setter copies the value straight in or out with no check. Addresses
 * therefore stay as unparsed text, and the integer codes can hold any value.
 */
package com.belvevex.network.entity.main;

public class WanInfoEntity {
    /**
     * An int field starts at 0, and 0 means enabled here. So a newly built object reports the WAN
     * port as enabled until a setter says otherwise.
     */
    private int WanDisabled; // 0:启用 1:不启用
    private int WanProto; // WAN口上网方式
    private String WanIp; // WAN口地址
    private String WanMask; // WAN口子网掩码
    private String WanGateway; // WAN口网关
    /**
     * Kept as an int flag, not a boolean, and it starts at 0. Nothing in this class links it to
     * WanDns or WanDnsbak, which are stored whether or not it is set.
     */
    private int ManualDns; // 是否手动DNS
    private String WanDns; // WAN口DNS
    private String WanDnsbak; // WAN口DNS备用
    private String PppoeUser; // PPPoE - 用户名
    private String PppoePass; // PPPoE - 密码
    private String PppoeServiceName; // PPPoE service name
    private String PppoeACName; // PPPoE AC name
    /**
     * Follows the same rule as WanDisabled, where 0 means enabled, so a new object also reads as
     * VLAN enabled. VlanId starts at 0, and its setter does no range check.
     */
    private int VlanDisabled; // 0:启用 1:不启用
    private int VlanId; // WAN口VLAN ID

    public int getWanDisabled() {
        return WanDisabled;
    }

    /**
     * The field and the parameter differ only in the case of the first letter. The bare name on
     * the left is therefore the field, and no this prefix is needed; every setter in this class
     * uses the same pattern.
     */
    public void setWanDisabled(int wanDisabled) {
        WanDisabled = wanDisabled;
    }

    public int getWanProto() {
        return WanProto;
    }

    public void setWanProto(int wanProto) {
        WanProto = wanProto;
    }

    public String getWanIp() {
        return WanIp;
    }

    public void setWanIp(String wanIp) {
        WanIp = wanIp;
    }

    public String getWanMask() {
        return WanMask;
    }

    public void setWanMask(String wanMask) {
        WanMask = wanMask;
    }

    public String getWanGateway() {
        return WanGateway;
    }

    public void setWanGateway(String wanGateway) {
        WanGateway = wanGateway;
    }

    public int getManualDns() {
        return ManualDns;
    }

    public void setManualDns(int manualDns) {
        ManualDns = manualDns;
    }

    public String getWanDns() {
        return WanDns;
    }

    public void setWanDns(String wanDns) {
        WanDns = wanDns;
    }

    public String getWanDnsbak() {
        return WanDnsbak;
    }

    public void setWanDnsbak(String wanDnsbak) {
        WanDnsbak = wanDnsbak;
    }

    public String getPppoeUser() {
        return PppoeUser;
    }

    public void setPppoeUser(String pppoeUser) {
        PppoeUser = pppoeUser;
    }

    public String getPppoePass() {
        return PppoePass;
    }

    public void setPppoePass(String pppoePass) {
        PppoePass = pppoePass;
    }

    public String getPppoeServiceName() {
        return PppoeServiceName;
    }

    public void setPppoeServiceName(String pppoeServiceName) {
        PppoeServiceName = pppoeServiceName;
    }

    public String getPppoeACName() {
        return PppoeACName;
    }

    public void setPppoeACName(String pppoeACName) {
        PppoeACName = pppoeACName;
    }

    public int getVlanDisabled() {
        return VlanDisabled;
    }

    public void setVlanDisabled(int vlanDisabled) {
        VlanDisabled = vlanDisabled;
    }

    public int getVlanId() {
        return VlanId;
    }

    public void setVlanId(int vlanId) {
        VlanId = vlanId;
    }

    @Override
    public String toString() {
        // Builds the text in declaration order. Ints print as bare numbers, such as WanDisabled=0.
        // Strings are wrapped in single quotes, so a null one prints as WanIp='null' and can't be
        // told apart from the literal text null.
        return "WanInfoEntity{" +
                "WanDisabled=" + WanDisabled +
                ", WanProto=" + WanProto +
                ", WanIp='" + WanIp + '\'' +
                ", WanMask='" + WanMask + '\'' +
                ", WanGateway='" + WanGateway + '\'' +
                ", ManualDns=" + ManualDns +
                ", WanDns='" + WanDns + '\'' +
                ", WanDnsbak='" + WanDnsbak + '\'' +
                ", PppoeUser='" + PppoeUser + '\'' +
                ", PppoePass='" + PppoePass + '\'' +
                ", PppoeServiceName='" + PppoeServiceName + '\'' +
                ", PppoeACName='" + PppoeACName + '\'' +
                ", VlanDisabled=" + VlanDisabled +
                ", VlanId=" + VlanId +
                '}';
    }
}
