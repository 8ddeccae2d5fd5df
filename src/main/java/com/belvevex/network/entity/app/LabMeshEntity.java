/*
 * Holds one mesh node's lab setting: the node serial, its nickname and whether mesh is disabled,
 * each through a plain getter and setter.
 */
package com.belvevex.network.entity.app;

/**
 * mesh实验室实体
 */

public class LabMeshEntity {

    /**
     * 节点sn
     */
    private String NodeSn;

    /**
     * 节点名称昵称
     */
    private String NickName;

    /**
     * 是否开启 0开 1关
     */
    private int MeshDisable;

    public String getNodeSn() {
        return NodeSn;
    }

    public void setNodeSn(String NodeSn) {
        this.NodeSn = NodeSn;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String NickName) {
        this.NickName = NickName;
    }

    /**
     * To test whether mesh is enabled, compare against 0, because a value of 1 means off.
     */
    public int getMeshDisable() {
        return MeshDisable;
    }

    public void setMeshDisable(int MeshDisable) {
        this.MeshDisable = MeshDisable;
    }

    @Override
    public String toString() {
        return "LabMeshEntity{" +
                "NodeSn='" + NodeSn + '\'' +
                ", NickName='" + NickName + '\'' +
                ", MeshDisable=" + MeshDisable +
                '}';
    }
}
