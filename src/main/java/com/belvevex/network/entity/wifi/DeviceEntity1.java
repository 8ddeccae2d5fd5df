/*
 * Holds one device group: its ID, name and type code, how many devices it has, and how many of
 * them are online, plus an expanded flag. Implementing Serializable lets Java object serialization
 * write a whole instance, because all fields are primitives or strings.
 */
package com.belvevex.network.entity.wifi;

import java.io.Serializable;

public class DeviceEntity1 implements Serializable{

    private String GroupId;       //分组ID
    private String GroupName;     //分组名称
    private int GroupType;      //分组类型
    private int total;          //设备总数
    /**
     * Set independently of total; nothing here enforces online <= total. For example, setTotal(3)
     * followed by setOnline(5) is accepted.
     */
    private int online;         //在线设备数

    /**
     * Starts false on a new instance and changes only through setExpanded.
     */
    private boolean expanded;
    private int type;

    public DeviceEntity1() {
    }

    public String getGroupId() {
        return GroupId;
    }

    public void setGroupId(String groupId) {
        GroupId = groupId;
    }

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String groupName) {
        GroupName = groupName;
    }

    public int getGroupType() {
        return GroupType;
    }

    public void setGroupType(int groupType) {
        GroupType = groupType;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
