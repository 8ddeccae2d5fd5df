/*
 * Pairs a node's serial and name with one traffic rate. The rate is stored as a long, with no unit
 * given here, and each field has a plain getter and setter.
 */
package com.belvevex.network.entity.wifi;

public class NodeFlowEntity {
    private String Sn;
    private String MeshNodeName;
    private long Rate;

    public String getSn() {
        return Sn;
    }

    public void setSn(String sn) {
        Sn = sn;
    }

    public String getMeshNodeName() {
        return MeshNodeName;
    }

    public void setMeshNodeName(String meshNodeName) {
        MeshNodeName = meshNodeName;
    }

    public long getRate() {
        return Rate;
    }

    public void setRate(long rate) {
        Rate = rate;
    }
}
