/*
 * Holds one set of VPN connection settings as plain fields with getters and setters. It does not
 * implement Parcelable or Serializable, so it cannot be put into a Bundle as it stands. The enable
 * and MPPE values are stored as raw ints and are never checked.
 */
package com.belvevex.network.entity.app;

public class VPNEntity {



    /**
     * The int fields default to 0 until they are set; their meaning is not defined here.
     */
    private int VpnEnable;
    private String VpnServer;
    private String VpnUser;
    private String VpnPass;
    private String IpsecPsk;
    private int VpnPPTPMppe;
    private String VpnInnerNet;
    private String VpnInnerMask;

    public int getVpnEnable() {
        return VpnEnable;
    }

    public void setVpnEnable(int vpnEnable) {
        VpnEnable = vpnEnable;
    }

    public String getVpnServer() {
        return VpnServer;
    }

    public void setVpnServer(String vpnServer) {
        VpnServer = vpnServer;
    }

    public String getVpnUser() {
        return VpnUser;
    }

    public void setVpnUser(String vpnUser) {
        VpnUser = vpnUser;
    }

    public String getVpnPass() {
        return VpnPass;
    }

    public void setVpnPass(String vpnPass) {
        VpnPass = vpnPass;
    }

    public String getIpsecPsk() {
        return IpsecPsk;
    }

    public void setIpsecPsk(String ipsecPsk) {
        IpsecPsk = ipsecPsk;
    }

    public int getVpnPPTPMppe() {
        return VpnPPTPMppe;
    }

    public void setVpnPPTPMppe(int vpnPPTPMppe) {
        VpnPPTPMppe = vpnPPTPMppe;
    }

    public String getVpnInnerNet() {
        return VpnInnerNet;
    }

    public void setVpnInnerNet(String vpnInnerNet) {
        VpnInnerNet = vpnInnerNet;
    }

    public String getVpnInnerMask() {
        return VpnInnerMask;
    }

    public void setVpnInnerMask(String vpnInnerMask) {
        VpnInnerMask = vpnInnerMask;
    }

    @Override
    public String toString() {
        // Builds a one-line listing of every field in declaration order, with strings in single
        // quotes, so a null string prints as 'null'.
        return "VPNEntity{" +
                "VpnEnable=" + VpnEnable +
                ", VpnServer='" + VpnServer + '\'' +
                ", VpnUser='" + VpnUser + '\'' +
                ", VpnPass='" + VpnPass + '\'' +
                ", IpsecPsk='" + IpsecPsk + '\'' +
                ", VpnPPTPMppe=" + VpnPPTPMppe +
                ", VpnInnerNet='" + VpnInnerNet + '\'' +
                ", VpnInnerMask='" + VpnInnerMask + '\'' +
                '}';
    }
}
