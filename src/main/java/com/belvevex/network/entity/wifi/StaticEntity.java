/*
 * Describes one static route: destination network, mask, outgoing interface and gateway, all kept
 * as unparsed strings. It is Serializable, and toString prints each field in single quotes, so a
 * null value appears as 'null'.
 */
package com.belvevex.network.entity.wifi;

import java.io.Serializable;

public class StaticEntity implements Serializable{

    private String DstNet;        // 目标IP
    private String NetMask;     // 子网掩码
    private String Interface;      // 接口
    private String Gateway;       // 网关

    public StaticEntity() {
    }

    public String getDstNet() {
        return DstNet;
    }

    public void setDstNet(String dstNet) {
        DstNet = dstNet;
    }

    public String getNetMask() {
        return NetMask;
    }

    public void setNetMask(String netMask) {
        NetMask = netMask;
    }

    public String getInterface() {
        return Interface;
    }

    /**
     * The parameter is named anInterface because interface is a reserved Java keyword. The
     * capitalised field name Interface is legal because Java names are case-sensitive.
     */
    public void setInterface(String anInterface) {
        Interface = anInterface;
    }

    public String getGateway() {
        return Gateway;
    }

    public void setGateway(String gateway) {
        Gateway = gateway;
    }

    @Override
    public String toString() {
        // Lists the four fields in declaration order, for example StaticEntity{DstNet='…',
        // NetMask='…', Interface='…', Gateway='…'}.
        return "StaticEntity{" +
                "DstNet='" + DstNet + '\'' +
                ", NetMask='" + NetMask + '\'' +
                ", Interface='" + Interface + '\'' +
                ", Gateway='" + Gateway + '\'' +
                '}';
    }
}
