/*
 * Describes one port-range forwarding rule: a protocol code, an external port range, an internal
 * port range, and the identity of the target device. It is Serializable, so it can travel through
 * Java serialization or a Bundle. No serialVersionUID is declared, so the JVM derives one from the
 * class shape. Adding, removing or renaming fields changes that value, and instances serialized
 * before the change then fail to deserialize.
 */
package com.belvevex.network.entity.app;

import java.io.Serializable;

public class VirtualServerEntitiy implements Serializable{


    /**
     * Index is kept as a String, unlike the integer port fields.
     */
    private String Index;
    private int Protocol;
    /**
     * The setters store whatever int they receive; nothing here checks that a start port is at
     * most its end port or lies within the valid port range.
     */
    private int ExternalStartPort;//触发端口开始
    private int ExternalEndPort;//触发端口结束
    /**
     * The internal start and end ports pair with the external ones to form the other side of the
     * mapping.
     */
    private int InternalStartPort;
    private int InternalEndPort;
    private int DeviceSystemType;
    private String DeviceNickName;
    private String DeviceHostName;
    private String DeviceMacaddr;
    private String DeviceIpaddr;

    public String getIndex() {
        return Index;
    }

    public void setIndex(String index) {
        Index = index;
    }

    public int getDeviceSystemType() {
        return DeviceSystemType;
    }

    public void setDeviceSystemType(int deviceSystemType) {
        DeviceSystemType = deviceSystemType;
    }

    public String getDeviceNickName() {
        return DeviceNickName;
    }

    public void setDeviceNickName(String deviceNickName) {
        DeviceNickName = deviceNickName;
    }

    public String getDeviceHostName() {
        return DeviceHostName;
    }

    public void setDeviceHostName(String deviceHostName) {
        DeviceHostName = deviceHostName;
    }

    public String getDeviceMacaddr() {
        return DeviceMacaddr;
    }

    public void setDeviceMacaddr(String deviceMacaddr) {
        DeviceMacaddr = deviceMacaddr;
    }

    public String getDeviceIpaddr() {
        return DeviceIpaddr;
    }

    public void setDeviceIpaddr(String deviceIpaddr) {
        DeviceIpaddr = deviceIpaddr;
    }

    public int getProtocol() {
        return Protocol;
    }

    public void setProtocol(int protocol) {
        Protocol = protocol;
    }

    public int getExternalStartPort() {
        return ExternalStartPort;
    }

    public void setExternalStartPort(int externalStartPort) {
        ExternalStartPort = externalStartPort;
    }

    public int getExternalEndPort() {
        return ExternalEndPort;
    }

    public void setExternalEndPort(int externalEndPort) {
        ExternalEndPort = externalEndPort;
    }

    public int getInternalStartPort() {
        return InternalStartPort;
    }

    public void setInternalStartPort(int internalStartPort) {
        InternalStartPort = internalStartPort;
    }

    public int getInternalEndPort() {
        return InternalEndPort;
    }

    public void setInternalEndPort(int internalEndPort) {
        InternalEndPort = internalEndPort;
    }
}
